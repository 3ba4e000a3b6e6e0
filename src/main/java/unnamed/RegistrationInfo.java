/*
 * Plain holder of the six registration values, filled in one go by set and read field by field by
 * the code that builds the request; keyType is a boxed Integer, so it may be null.
 */
package unnamed;

/**
 * The details sent with a licence registration request.
 */
public final class RegistrationInfo {
	public String phoneCode;
	public Integer keyType;
	public String keyName;
	public String deviceId;
	public String email;
	public String reference;

	/**
	 * The platform, request type and product id are sent separately (getDeviceInfo, the type
	 * packet and the product hash), so only the first six values are kept.
	 */
	public void set(String phoneCode, Integer keyType, String keyName, String deviceId, String email,
			String reference, String platform, String requestType, String productId) {
		this.phoneCode = phoneCode;
		this.keyType = keyType;
		this.keyName = keyName;
		this.deviceId = deviceId;
		this.email = email;
		this.reference = reference;
	}
}
