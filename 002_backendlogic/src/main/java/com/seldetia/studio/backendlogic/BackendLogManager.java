package com.seldetia.studio.backendlogic;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/* Utility class to manage the log4j2 configuration */
public class BackendLogManager {
  
  /**
   * Set once checkLog4jConfiguration has run, so later getLogger calls skip the file lookup; getLogger
   * is synchronized, so the check runs once.
   */
  private static boolean configurationChecked = false;
  
  /**
   * Builds a programmatic fallback: one rolling file appender under catalina.home/logs, rolled at
   * 250 MB, with the root logger at DEBUG.
   */
  private static void setdefaultLog4jConfiguration() {
    System.out.println("BackendLogManager: setting default log4j2 configuration");
    
    try {
      ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
      
      builder.setStatusLevel( Level.ERROR );
      builder.setConfigurationName( "RollingBuilder" );
      
      LayoutComponentBuilder layoutBuilder = builder.newLayout( "PatternLayout" )
          .addAttribute( "pattern", "[%-5level] %d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %c{1} - %msg%n" );
      
      ComponentBuilder triggeringPolicy = builder.newComponent( "Policies" )
          .addComponent( builder.newComponent( "SizeBasedTriggeringPolicy" ).addAttribute( "size", "250M" ) );
      
      AppenderComponentBuilder appenderBuilder = builder.newAppender( "rolling", "RollingFile" )
          .addAttribute( "fileName", "${sys:catalina.home}/logs/default_composer.log" )
          .addAttribute( "filePattern", "${sys:catalina.home}/logs/default_composer-%d{MM-dd-yy}.log.gz" )
          .add( layoutBuilder )
          .addComponent( triggeringPolicy );
      
      builder.add( appenderBuilder );
      
      builder.add( builder.newRootLogger( Level.DEBUG ).add( builder.newAppenderRef( "rolling" ) ) );
      
      // Configurator.initialize only takes effect if log4j2 has not already been initialized in
      // this class loader.
      Configurator.initialize( builder.build() );
      
      System.out.println("BackendLogManager: setting default log4j2 configuration done");
                 
    } catch (Exception e) {
    	System.out.println("BackendLogManager: error setting default log4j2 configuration: " + e.getMessage());
    }
  }
  
  /**
   * Looks for log4j2.xml next to composerBackend.jar first, then in the server's lib directory,
   * and points log4j at whichever exists; otherwise falls back to the built-in default.
   */
  private static void checkLog4jConfiguration() {
    System.out.println("BackendLogManager: checking log4j configuration");

	  String strLog4JFile = "";
	  
	  if(System.getProperty("was.install.root") != null) {
		  try {
			  File f;
			  System.out.println("********** WAS Applicaion Server Identified **********");
			  
			  URL url 				  = BackendLogManager.class.getResource(BackendLogManager.class.getSimpleName()+".class");
			  String fullPath 		  = url.getPath();
			  // The class URL path is split at the jar name, so pathParts[0] is the directory holding
			  // the jar; if the name is absent, the whole path is used as the prefix, which is no
			  // URI, and the server specific file is taken instead.
			  String[] pathParts 	  = fullPath.split("composerBackend.jar");
			  
			  // new URI needs the path to be a valid URI string; a failure lands in the catch, which
			  // takes the server specific file.
			  if(pathParts != null && pathParts.length > 0 && pathParts[0] != null)
				  strLog4JFile = Paths.get(new URI(pathParts[0]+"log4j2.xml")).toString();
			  
			  f = new File(strLog4JFile);
			  //Server Specific Log file Location
			  if( !f.exists()) {
				  System.out.println("********** Project Specific File wasn't Picked up from "+strLog4JFile+". Server Specific File picked up **********");
				  strLog4JFile = System.getProperty("was.install.root")+File.separator+"lib"+File.separator+"log4j2.xml";
			  }
		  }catch(Exception iExp) {
			  System.out.println("Exception in WAS Server Log4j2 xml Fetching.... "+iExp.getMessage());
			  strLog4JFile = System.getProperty("was.install.root")+File.separator+"lib"+File.separator+"log4j2.xml";
		  }
		  
		  //Fetch the Server Specific Log Path for WAS server
		  XMLChange(strLog4JFile);
		  String strPath = System.getProperty("server.root");//You can keep your server specific log file path
		  System.out.println("WAS Applicaion Server Log writtening path :: "+strPath);
		  // The default configuration's file paths reference sys:catalina.home, so on WAS it is
		  // set to server.root, when that is set.
		  if (strPath != null)
			  System.setProperty("catalina.home", strPath);
		  
	  }else {
		  
		  try {
			  File f;
			  System.out.println("********** Tomcat Applicaion Server Identified **********");
			  
			  URL url 				  = BackendLogManager.class.getResource(BackendLogManager.class.getSimpleName()+".class");
			  String fullPath 		  = url.getPath();
			  String[] pathParts 	  = fullPath.split("composerBackend.jar");
			  
			  if(pathParts != null && pathParts.length > 0 && pathParts[0] != null)
				  strLog4JFile = Paths.get(new URI(pathParts[0]+"log4j2.xml")).toString();
			  
			  f = new File(strLog4JFile);
			  if( !f.exists()) {
				  System.out.println("********** Project Specific File wasn't Picked up from "+strLog4JFile+". Server Specific File picked up **********");
				  strLog4JFile = System.getProperty("catalina.base")+File.separator+"lib"+File.separator+"log4j2.xml";
			  }
		  }catch(Exception iExp) {
			  System.out.println("Exception in Tomcat Server Log4j xml Fetching.... "+iExp.getMessage());
			  strLog4JFile = System.getProperty("catalina.base")+File.separator+"lib"+File.separator+"log4j2.xml";
		  }
		  
	  }

    // A path that does not exist falls through to the default configuration.
    if (new File(strLog4JFile).exists()) {
      System.out.println("BackendLogManager: log4j2 configuration file exist: " + strLog4JFile);
      // Takes effect only if log4j2 has not yet initialized when the first logger is requested.
      System.setProperty( "log4j.configurationFile", strLog4JFile );
    } else {
      System.out.println("BackendLogManager: log4j2 configuration file not found: " + strLog4JFile);
      // using default config
      setdefaultLog4jConfiguration();
    }
    
    configurationChecked = true;
  }
  
  /**
   * Returns null if LogManager.getLogger throws, so callers that dereference the result directly
   * would fail.
   */
  public static synchronized Logger getLogger(String name) {
    System.out.println("BackendLogManager: getLogger('" + name + "')");
    
    if (!configurationChecked)
      checkLog4jConfiguration();
    
    Logger logger = null;
    
    try {
      logger = LogManager.getLogger( name );
    } catch ( Exception e ) {
      System.out.println("BackendLogManager: error getting logger: " + e.getMessage());
    }
    
    return logger;
  }
  
  public static String printStackTrace( Exception exc ) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter( sw );
    exc.printStackTrace( pw );
    return sw.toString();
  }
  
  /**
   * Rewrites the layout patterns of RollingFile and Console appenders in place, overwriting the
   * file on disk.
   */
  public static void XMLChange(String strLog4JFile) {
		if (new File(strLog4JFile).exists()) {
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities while parsing
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File xmlFile = new File(strLog4JFile);
			try {
				Document document = builder.build(xmlFile);
				Element rootNode = document.getRootElement();
				List<Element> list = rootNode.getChildren();
				// getChildren returns a live list, but only text and attribute values change here,
				// so iterating it is unaffected.
				for(Element childElement : list) {
					if(childElement.getName().equalsIgnoreCase("Appenders")) {
						for(Element secondLevelChild : childElement.getChildren()) {
							if(secondLevelChild.getName().equalsIgnoreCase("RollingFile")) {
								// The first child of RollingFile is taken as the layout; its pattern
								// is its first child's text, or else its pattern attribute.
								Element thirdLevelChild = secondLevelChild.getChildren().get(0);
								if (thirdLevelChild.getChildren().isEmpty()) {
									thirdLevelChild.setAttribute("pattern", "[%-5level] %d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %c{1} - %m%n");
								} else {
								Element fourthLevelChild = thirdLevelChild.getChildren().get(0);
								fourthLevelChild.setText("[%-5level] %d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %c{1} - %m%n");
								}
							}
							
							if(secondLevelChild.getName().equalsIgnoreCase("Console")) {
								Element thirdLevelChild = secondLevelChild.getChildren().get(0);
								// The Console's layout has its pattern as an attribute, or else as
								// its first child's text.
								Attribute pattern = thirdLevelChild.getAttribute("pattern");
								if (pattern != null) {
								pattern.setValue("[%-5level] %d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %c{1} - %m%n");
								} else if (!thirdLevelChild.getChildren().isEmpty()) {
									thirdLevelChild.getChildren().get(0).setText("[%-5level] %d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %c{1} - %m%n");
								}
							}
						
						}
					}
				}
				XMLOutputter xmlOutput = new XMLOutputter();
			      xmlOutput.setFormat(Format.getPrettyFormat());
			      try (FileWriter writer = new FileWriter(strLog4JFile)) {
			    	  xmlOutput.output(document, writer);
			      }
			} catch (JDOMException | IOException e) {
				System.out.println("Exception in Xml Update :: "+e.getMessage());
			}
		}else {
			System.out.println("Log4j2.xml wasn't able to found...........");
		}
  }
}
