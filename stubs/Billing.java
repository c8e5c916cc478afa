// Stand-in for the operator's premium-SMS billing service, which is not rebuilt here: every send is unpaid.
public class Billing {

	static boolean finished;
	static boolean succeeded;

	void send(int unlockId) {
		succeeded = false;
		finished = true;
	}
}
