package com.obvatia.communication;

import com.mivonor.communication.Server;

public class ServerHelper
{
	/**
	 * The protocol that Scanner's query announces.
	 */
	private static final int LATEST_PROTOCOL = 5;

	/**
	 * A reply without a protocol value comes from an outdated PC server.
	 */
	public static boolean isLatestServerVersion(Server server)
	{
		return server.getIntValue("protocol", 0) >= LATEST_PROTOCOL;
	}
}
