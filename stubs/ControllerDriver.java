// Stands in for the controller's device driver on this host: the in-process way CommLink's local
// link reaches the controller (the shared ControllerStandIn).
public class ControllerDriver {

	public static int getControllerCount() {
		return ControllerStandIn.get().getControllerCount();
	}

	public static String request(int controller, String action, String request) {
		return ControllerStandIn.get().handle(controller, action, request);
	}
}
