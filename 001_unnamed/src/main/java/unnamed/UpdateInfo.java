package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;

/**
 * Value object for one update notification. Instances are compared by every field, so two infos
 * built with the same arguments are interchangeable as map keys or set members.
 */
public final class UpdateInfo {

	/**
	 * Protected fields in a final class are readable from the same package, as
	 * UpdateInformationAvailable does with updateType.
	 */
	protected AstStatus status;

	protected String downloadUrl;

	protected String infoUrl;

	protected AstUpdateType updateType;

	/**
	 * A null value means no expiry was given. The four-argument constructor always leaves it null.
	 */
	protected Integer expiresIn;

	public UpdateInfo(AstStatus status, String downloadUrl, String infoUrl,
			AstUpdateType updateType, Integer expiresIn) {

		this.status = status;
		this.downloadUrl = downloadUrl;
		this.infoUrl = infoUrl;
		this.updateType = updateType;
		this.expiresIn = expiresIn;
	}

	/**
	 * Works like the five-argument constructor with expiresIn set to null. An instance built
	 * either way with the same four values equals the other.
	 */
	public UpdateInfo(AstStatus status, String downloadUrl, String infoUrl,
			AstUpdateType updateType) {
		this.status = status;
		this.downloadUrl = downloadUrl;
		this.infoUrl = infoUrl;
		this.updateType = updateType;
		this.expiresIn = null;
	}

	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof UpdateInfo)) {
			return false;
		}
		UpdateInfo other = (UpdateInfo) obj;
		// Throws NullPointerException when status or updateType is null; downloadUrl, infoUrl and
		// expiresIn may be null and compare equal only to null.
		return this.status.equals(other.status)
				&& (this.downloadUrl != null ? this.downloadUrl.equals(other.downloadUrl)
						: other.downloadUrl == null)
				&& (this.infoUrl != null ? this.infoUrl.equals(other.infoUrl)
						: other.infoUrl == null)
				&& this.updateType.equals(other.updateType)
				&& (this.expiresIn != null ? this.expiresIn.equals(other.expiresIn)
						: this.expiresIn == other.expiresIn);
	}

	@Override
	public final int hashCode() {
		// Combines the same five fields that equals compares, null counting as 0, so equal objects
		// always hash alike.
		int result = 17;
		result = 31 * result + this.status.hashCode();
		result = 31 * result + (this.downloadUrl != null ? this.downloadUrl.hashCode() : 0);
		result = 31 * result + (this.infoUrl != null ? this.infoUrl.hashCode() : 0);
		result = 31 * result + this.updateType.hashCode();
		result = 31 * result + (this.expiresIn != null ? this.expiresIn.hashCode() : 0);
		return result;
	}

	@Override
	public final String toString() {
		// Keeps the identity-based Object text and appends only the update type; two equal
		// instances can therefore print differently.
		return super.toString() + "(" + this.updateType + ")";
	}
}
