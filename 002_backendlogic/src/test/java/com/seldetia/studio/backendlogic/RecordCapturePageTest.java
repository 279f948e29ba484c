/*
 * Posts hand-built multipart forms to recordCapture.jsp and parses the VoiceXML reply, which
 * returns result and recFileName as variables. The tests cover a named recording saved below
 * captureLocation and a generated name whose extension follows redDest or defaults to vox. They
 * also cover two rejected uploads: a file part sent before the path fields, and a name that climbs
 * out of the capture location.
 */
package com.seldetia.studio.backendlogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/* The recording job: recordCapture.jsp posted a multipart form as the voice browser does */
public class RecordCapturePageTest {

	private static final String BOUNDARY = "composer-recording-boundary";
	/**
	 * The exact bytes that each saved recording must match.
	 */
	private static final byte[] AUDIO = { 'R', 'I', 'F', 'F', 0, 1, 2, (byte) 0xff, '\r', '\n', 9 };
	/**
	 * Absolute, so the paths the page echoes back can be compared as text.
	 */
	private final File folder = new File("target/harness/recordings").getAbsoluteFile();

	/* Posts the fields in order, a null name standing for the file part; gives result and recFileName */
	private static String[] upload(String... pairs) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < pairs.length; i += 2) {
			String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
					+ (pairs[i] == null ? "recording\"; filename=\"audio.bin\"\r\nContent-Type: audio/wav" : pairs[i] + "\"")
					+ "\r\n\r\n";
			body.write(head.getBytes(StandardCharsets.UTF_8));
			body.write(pairs[i] == null ? AUDIO : pairs[i + 1].getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary carries the trailing -- that ends the multipart body.
		body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		String reply = PageHarness.post("recordCapture.jsp", "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
		assertTrue(reply, reply.startsWith("text/xml"));
		Element vxml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(reply.substring(reply.indexOf('\n') + 1).getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
		// The reply must return exactly result and recFileName. The two var elements are read by
		// position, first the result and then the file name, each as a single-quoted script
		// literal.
		assertEquals("result recFileName",
				((Element) vxml.getElementsByTagName("return").item(0)).getAttribute("namelist"));
		NodeList vars = vxml.getElementsByTagName("var");
		return new String[] { ((Element) vars.item(0)).getAttribute("expr"), ((Element) vars.item(1)).getAttribute("expr") };
	}

	@Test
	public void namedRecordingIsSavedUnderTheCaptureLocation() throws Exception {
		// captureLocation and recFileName come before the file part, so the page knows where to
		// write the file when it reaches it.
		String[] reply = upload("captureLocation", folder + "/calls/", "redDest", "http://host/rec/in.wav",
				"recFileName", "greeting", null, null);
		File saved = new File(folder, "calls/greeting.wav");
		assertEquals("'SaveFile:Success'", reply[0]);
		assertEquals("'" + saved.getPath() + "'", reply[1]);
		assertArrayEquals(AUDIO, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void emptyNameIsGeneratedWithTheExtensionOfRedDestOrVox() throws Exception {
		String[] reply = upload("captureLocation", folder + "/", "redDest", "http://host/rec/in.wav", "recFileName", "",
				null, null);
		// The regex is all the test fixes about the generated name: recording-, four digits, six
		// groups of two or three digits, ten digits, then the extension of redDest.
		assertTrue(reply[1], reply[1].matches("'" + folder + "/recording-\\d{4}(-\\d{2,3}){6}-\\d{10}\\.wav'"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(reply[1].substring(1, reply[1].length() - 1)).toPath()));
		// Without redDest the generated name must end in .vox.
		reply = upload("captureLocation", folder + "/", "recFileName", "", null, null);
		assertTrue(reply[1], reply[1].startsWith("'" + folder + "/recording-") && reply[1].endsWith(".vox'"));
	}

	@Test
	public void fileBeforeAnyPathOrOutsideTheCaptureLocationFails() throws Exception {
		// The file part comes before captureLocation, so the page has no path yet and must reply
		// FAILURE with file name error.
		String[] reply = upload(null, null, "captureLocation", folder + "/", "recFileName", "late");
		assertEquals("'FAILURE'", reply[0]);
		assertEquals("'error'", reply[1]);
		// Deleted first, so the existence check below reflects only this upload.
		new File(folder, "escaped.wav").delete();
		// From calls/, ../escaped.wav resolves to folder/escaped.wav, one level above the capture
		// location, so the page must refuse it and write nothing.
		reply = upload("captureLocation", folder + "/calls/", "redDest", "http://host/rec/in.wav", "recFileName", "../escaped.wav", null, null);
		assertEquals("'FAILURE'", reply[0]);
		assertFalse(new File(folder, "escaped.wav").exists());
	}
}
