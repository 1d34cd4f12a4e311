package com.dranotec.bolt;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Supplies a username and password for network authentication requests.
 * */
public final class ProxyAuthenticator extends Authenticator
{
	private String username;private String password;

	/**
	 * Supplies a username and password for network authentication requests.
	 * */
	public ProxyAuthenticator()
	{
	}

	/**
	 * Must be called before the first request; getPasswordAuthentication builds a new char array
	 * from the password each time.
	 */
	public final void setCredentials(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	@Override
	protected final PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(this.username, this.password.toCharArray());
	}

}
