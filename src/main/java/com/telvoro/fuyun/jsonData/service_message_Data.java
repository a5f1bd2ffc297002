package com.telvoro.fuyun.jsonData;

import java.util.List;

/**
 * Holder of a boolean msg and a list of info entries, each holding title, time and text.
 */
public class service_message_Data {

	public boolean msg;
	public List<info> data;
	public class info {
		public String title;
		public String time;
		public String text;
	}
}
