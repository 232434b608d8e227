/*
 * Holds one channel's chat lines and user list, keeping at most 30 messages.
 */
package com.garnorix.battleship;

import java.util.ArrayList;

public class ChatCache
{
	public String channelName;
	public ArrayList<String> chatMessages;
	public ArrayList<String> chatUsers;
	
	public ChatCache()
	{
		chatMessages = new ArrayList<String>();
		chatUsers = new ArrayList<String>();
	}
	
	public void addLine( String line )
	{
		// Null or empty lines are dropped, but the trim check still runs.
		if (line != null && !line.isEmpty()){
			chatMessages.add( line );			
		}
		if (chatMessages.size() > 30){
			chatMessages.remove(0);
		}
	}
}
