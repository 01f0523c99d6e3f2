package unnamed;

public class PasswordRecovery {

	private LoginController owner;

	public PasswordRecovery(LoginController owner) {
		this.owner = owner;
	}
	
	/**
	 * The number is encoded before it is appended as a query parameter, and the request is sent by
	 * PasswordSmsRequest.
	 */
	public void requestPasswordSms(String phoneNumStr) {
		phoneNumStr = LoginCheck.encodeNumber(phoneNumStr);
		String url = "http://www.chatwave.example/services/dbrequests/retrievePasswordSMS.php"
				+ "?phonenumber=" + phoneNumStr;
		new PasswordSmsRequest(this, null).execute(url);
	}

	static LoginController getOwner(PasswordRecovery recovery) {
		return recovery.owner;
	}
}
