package com.garnorix.battleship;

public class WebService {
	public WebService(String baseUrl) {}
	public String webGet(String method, java.util.Map<String, String> params) { return null; }
}
