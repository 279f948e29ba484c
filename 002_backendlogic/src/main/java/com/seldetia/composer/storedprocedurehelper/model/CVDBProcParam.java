package com.seldetia.composer.storedprocedurehelper.model;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

/* A stored procedure parameter: its name, direction (DatabaseMetaData.procedureColumn*), SQL type
 * (java.sql.Types) and the value sent by the voice application */
public class CVDBProcParam {

	private final String parameterName;
	private final int parameterType;
	private final int dataType;
	private String parameterValue;

	public CVDBProcParam(String parameterName, int parameterType, int dataType) {
		this.parameterName = parameterName;
		this.parameterType = parameterType;
		this.dataType = dataType;
	}

	/* IN, OUT, INOUT or RETURN, in any case */
	public static int getParameterType(String type) {
		if ("IN".equalsIgnoreCase(type))
			return DatabaseMetaData.procedureColumnIn;
		if ("OUT".equalsIgnoreCase(type))
			return DatabaseMetaData.procedureColumnOut;
		if ("INOUT".equalsIgnoreCase(type))
			return DatabaseMetaData.procedureColumnInOut;
		if ("RETURN".equalsIgnoreCase(type))
			return DatabaseMetaData.procedureColumnReturn;
		return DatabaseMetaData.procedureColumnUnknown;
	}

	/* The java.sql.Types constant of that name, in any case; OTHER when there is none */
	public static int getSQLType(String typeName) {
		try {
			// Reflection on the public int fields of Types, so " integer " gives INTEGER. A null,
			// misspelled or unknown name all land in the catch.
			return Types.class.getField(typeName.trim().toUpperCase()).getInt(null);
		} catch (Exception e) {
			return Types.OTHER;
		}
	}

	public String getParameterName() {
		return parameterName;
	}

	public int getParameterType() {
		return parameterType;
	}

	public int getDataType() {
		return dataType;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

	/**
	 * The value as the Java type that JDBC expects for the SQL type. A value that names an
	 * app-state variable stands for that variable's value. Null when no value was given.
	 */
	public Object getParameterValueObject(Map<String, String> appState) {
		if (parameterValue == null)
			return null;
		String value = parameterValue;
		// A value that is also an app-state key is replaced by that key's value, once; the result
		// is not looked up again. A key mapped to null gives null.
		if (appState != null && appState.containsKey(value))
			value = appState.get(value);
		if (value == null)
			return null;
		// Trimmed only for parsing; the default branch returns the untrimmed value.
		String text = value.trim();
		switch (dataType) {
		case Types.TINYINT:
			// A malformed or out-of-range number, such as "300" for TINYINT, throws
			// NumberFormatException to the caller.
			return Byte.valueOf(text);
		case Types.SMALLINT:
			return Short.valueOf(text);
		case Types.INTEGER:
			return Integer.valueOf(text);
		case Types.BIGINT:
			return Long.valueOf(text);
		case Types.REAL:
			return Float.valueOf(text);
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.valueOf(text);
		case Types.DECIMAL:
		case Types.NUMERIC:
			return new BigDecimal(text);
		case Types.BIT:
		case Types.BOOLEAN:
			// Never throws: anything but "true", in any case, is false.
			return Boolean.valueOf(text);
		case Types.DATE:
			// Date takes yyyy-[m]m-[d]d, Time hh:mm:ss, Timestamp a date plus time with optional
			// fraction; other text throws IllegalArgumentException.
			return Date.valueOf(text);
		case Types.TIME:
			return Time.valueOf(text);
		case Types.TIMESTAMP:
			return Timestamp.valueOf(text);
		default:
			return value;
		}
	}

	@Override
	public String toString() {
		return "CVDBProcParam[name=" + parameterName + ", parameterType=" + parameterType + ", dataType=" + dataType
				+ ", value=" + parameterValue + "]";
	}
}
