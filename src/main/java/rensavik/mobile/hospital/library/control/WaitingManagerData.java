/*
 * Immutable value object for one waiting-manager row: room id and name, status, message and notice
 * text, the information strings, and two display flags read by the row adapter.
 */
package rensavik.mobile.hospital.library.control;

import java.util.ArrayList;

public class WaitingManagerData {	
	private final String testRoomId;
	private final String testRoomName;
	private final String testStatus;
	private final String testMessage;
	private final String testNotice;
	private final ArrayList<String> testInformation;
	private final boolean isNoticeNew;
	private final boolean isCollapsible;
	
	public WaitingManagerData(String testRoomId, String testRoomName, String testStatus, String testMessage, String testNotice, ArrayList<String> testInformation, boolean isNoticeNew, boolean isCollapsible) {
		this.testRoomId = testRoomId;
		this.testRoomName = testRoomName;
		this.testStatus = testStatus;
		this.testMessage = testMessage;
		this.testNotice = testNotice;
		// The list is stored as passed, so later changes made by the caller show through
		// getTestInformation and the count.
		this.testInformation = testInformation;
		this.isNoticeNew = isNoticeNew;
		this.isCollapsible = isCollapsible;
	}
	
	public String getTestRoomId() {
		return testRoomId;
	}
	
	public String getTestRoomName() {
		return testRoomName;
	}
	
	public String getTestStatus() {
		return testStatus;
	}
	
	public String getTestMessage() {
		return testMessage;
	}
	
	public String getTestNotice() {
		return testNotice;
	}
	
	public ArrayList<String> getTestInformation() {
		return testInformation;
	}
	
	public boolean isNoticeNew() {
		return isNoticeNew;
	}
	
	public boolean isCollapsible() {
		return isCollapsible;
	}
	
	/**
	 * Size of the information list; a null list given to the constructor makes this throw.
	 */
	public int getTestInformationCount() {
		return testInformation.size();
	}
}
