package com.norrirex.jdbc.microstrategy;

import com.norrirex.jdbc.JdbcDriver;

/**
 * MicroStrategy data source driver is
 * {@link JdbcDriver} specification for MicroStrategy.
 */
public class MicroStrategyDriver extends JdbcDriver {

	/** Connection URL property name - MicroStrategy login mode. */
	public final static String PROP_LOGIN_MODE = "LoginMode";

	/** MicroStrategy login modes. */
	public enum LoginMode {STANDARD, LDAP, WINDOWS}
}
