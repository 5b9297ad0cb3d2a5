package hsl.p2pipcam.bean;

/**
 * A saved camera: its DID and its name.
 */
public class DeviceModel {

	private String devID;
	private String devName;

	public DeviceModel(String devID, String devName) {
		this.devID = devID;
		this.devName = devName;
	}

	public String getDevID() {
		return devID;
	}

	public String getDevName() {
		return devName;
	}

	/**
	 * The DID never changes. Only the name can be set, once the camera accepts an alias.
	 */
	public void setDevName(String devName) {
		this.devName = devName;
	}
}
