package unnamed;

import com.nimbuzz.Nimbuzz;

public class PasswordRecovery {

	private AccountSetupScreen owner;

	public PasswordRecovery(AccountSetupScreen owner) {
		this.owner = owner;
	}
	
	/**
	 * The number is encoded before it is appended as a query parameter, and the request is sent by
	 * HttpRequestTask. With the application property Server-Host set, the request goes to that
	 * host instead.
	 */
	public void requestPasswordSms(String phoneNumber) {
		phoneNumber = ChatController.escapePlus(phoneNumber);
		String url = "http://www.chatwave.example/services/dbrequests/retrievePasswordSMS.php"
				+ "?phonenumber=" + phoneNumber;
		String host = Nimbuzz.getInstance().getAppProperty("Server-Host");
		if (host != null) {
			url = "http://" + host + ":8080/services/dbrequests/retrievePasswordSMS.php"
					+ "?phonenumber=" + phoneNumber;
		}
		new HttpRequestTask(this, null).fetch(url);
	}

	static AccountSetupScreen getOwner(PasswordRecovery recovery) {
		return recovery.owner;
	}
}
