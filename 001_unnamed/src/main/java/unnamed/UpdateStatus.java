package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;

/**
 * Value object for one update notification. Instances are compared by every field, so two statuses
 * built with the same arguments are interchangeable as map keys or set members.
 */
public final class UpdateStatus {

	protected AstStatus status;

	protected String label;

	protected String detail;

	protected AstUpdateType updateType;

	protected Integer code;

	public UpdateStatus(AstStatus pStatus, String pLabel, String pDetail,
			AstUpdateType pType, Integer pCode) {

		this.status = pStatus;
		this.label = pLabel;
		this.detail = pDetail;
		this.updateType = pType;
		this.code = pCode;
	}

	public UpdateStatus(AstStatus pStatus, String pLabel, String pDetail,
			AstUpdateType pType) {
		this.status = pStatus;
		this.label = pLabel;
		this.detail = pDetail;
		this.updateType = pType;
		this.code = null;
	}

	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof UpdateStatus)) {
			return false;
		}
		UpdateStatus other = (UpdateStatus) obj;
		// Throws NullPointerException when status or updateType is null; label, detail and code
		// may be null and compare equal only to null.
		return this.status.equals(other.status)
				&& (this.label != null ? this.label.equals(other.label)
						: other.label == null)
				&& (this.detail != null ? this.detail.equals(other.detail)
						: other.detail == null)
				&& this.updateType.equals(other.updateType)
				&& (this.code != null ? this.code.equals(other.code)
						: this.code == other.code);
	}

	@Override
	public final int hashCode() {
		// Combines the same five fields that equals compares, null counting as 0, so equal objects
		// always hash alike.
		int result = 17;
		result = 31 * result + this.status.hashCode();
		result = 31 * result + (this.label != null ? this.label.hashCode() : 0);
		result = 31 * result + (this.detail != null ? this.detail.hashCode() : 0);
		result = 31 * result + this.updateType.hashCode();
		result = 31 * result + (this.code != null ? this.code.hashCode() : 0);
		return result;
	}

	@Override
	public final String toString() {
		// Keeps the identity-based Object text and appends only the update type; two equal
		// instances can therefore print differently.
		return super.toString() + "(" + this.updateType + ")";
	}
}
