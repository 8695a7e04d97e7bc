/*
 * Mutable holder for app settings. On/off flags are stored as nullable Integer values, while the
 * last manual backup time and the lock password are Strings, each with a plain getter and setter
 * and no validation.
 */
package rensavik.mobile.hospital.library.common;

public class InfoSettingsModel {

	/*
	 * 	내부 데이터 변수들
	 * */

	// 자동 백업 사용여부
	private Integer useAutoBackup;
	// 마지막 백업시간
	private String useLastManualBackupTime;
	// 잠금 사용여부
	private Integer useLock;
	// 잠금 비밀번호
	private String lockPassword;
	// 푸시 알람 설정여부
	private Integer usePushAlarm;
	// 스마트 검진 푸시 여부
	private Integer usePushAlarmSmartCheckup;
	/**
	 * The boxed Integer fields are null until set, so unboxing a getter result into an int before
	 * any setter call throws NullPointerException.
	 */
	public Integer getUseAutoBackup() {
		return useAutoBackup;
	}
	public void setUseAutoBackup(Integer useAutoBackup) {
		this.useAutoBackup = useAutoBackup;
	}
	public String getUseLastManualBackupTime() {
		return useLastManualBackupTime;
	}
	public void setUseLastManualBackupTime(String useLastManualBackupTime) {
		this.useLastManualBackupTime = useLastManualBackupTime;
	}
	public Integer getUseLock() {
		return useLock;
	}
	public void setUseLock(Integer useLock) {
		this.useLock = useLock;
	}
	public String getLockPassword() {
		return lockPassword;
	}
	public void setLockPassword(String lockPassword) {
		this.lockPassword = lockPassword;
	}
	public Integer getUsePushAlarm() {
		return usePushAlarm;
	}
	public void setUsePushAlarm(Integer usePushAlarm) {
		this.usePushAlarm = usePushAlarm;
	}
	public Integer getUsePushAlarmSmartCheckup() {
		return usePushAlarmSmartCheckup;
	}
	public void setUsePushAlarmSmartCheckup(Integer usePushAlarmSmartCheckup) {
		this.usePushAlarmSmartCheckup = usePushAlarmSmartCheckup;
	}
}
