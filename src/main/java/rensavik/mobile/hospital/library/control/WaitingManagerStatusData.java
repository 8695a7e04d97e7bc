/*
 * Holds one waiting entry's turn, name, status text and status colour string, fixed at
 * construction.
 */
package rensavik.mobile.hospital.library.control;

class WaitingManagerStatusData
{
	private final String waitingTurn;
	private final String waitingName;
	private final String waitingStatus;
	/**
	 * The adapter passes this straight to Color.parseColor, so it must be a colour string that
	 * method accepts.
	 */
	private final String waitingStatusColor;

	public WaitingManagerStatusData(String waitingTurn, String waitingName, String waitingStatus, String waitingStatusColor)
	{
		this.waitingTurn = waitingTurn;
		this.waitingName = waitingName;
		this.waitingStatus = waitingStatus;
		this.waitingStatusColor = waitingStatusColor;
	}

	public String getWaitingTurn() {
		return waitingTurn;
	}

	public String getWaitingName()
	{
		return waitingName;
	}

	public String getWaitingStatus()
	{
		return waitingStatus;
	}

	public String getWaitingStatusColor()
	{
		return waitingStatusColor;
	}
}
