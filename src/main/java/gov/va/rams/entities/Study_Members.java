/*
 * Persists one membership row that links a study to an optional user. The row carries flags for
 * conflict-of-interest, write access, notifications, team status and active status, plus created
 * and removed timestamps. The three named queries select rows by study, by study and active flag,
 * or by study and user. The table-level unique constraint lets each StudiesID and UsersID pair
 * appear only once. Only fields marked XmlElement are marshalled, so the user goes into XML and
 * the study does not. Identity, equality and hashing rest on the database-generated key alone.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Study_Members entity has a UniqueConstraint on user and
 * study columns, so there is a unique combination of users and studies
 * @see User
 * @see Study
 *
 */
@Entity
@Table(name = "Study_Members", uniqueConstraints = { @UniqueConstraint(columnNames = { "StudiesID", "UsersID" }) })
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@NamedQueries({
				// Each query reaches the study through the study association's studiesID, so
				// callers bind a parameter named StudyID. The second query also binds active to
				// filter on activeMember. The third binds usersID, and under the unique constraint
				// a given study and user pair matches one row at most.
				@NamedQuery(name = "Study_Members.findByStudyID", query = "SELECT s FROM Study_Members s WHERE s.study.studiesID = :StudyID"),
				@NamedQuery(name = "Study_Members.findByStudyIDbutActive", query = "SELECT s FROM Study_Members s WHERE s.study.studiesID = :StudyID and s.activeMember = :active"),
				@NamedQuery(name = "Study_Members.findByStudyIDandUID", query = "SELECT s FROM Study_Members s WHERE s.study.studiesID = :StudyID and s.user.usersID = :usersID")
})
public class Study_Members  implements Serializable{
/** Study_Members entity column values */

	private static final long serialVersionUID = 1L;

	// The database assigns this key on insert, so it stays null on a new instance until the row is
	// inserted.
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Study_MembersID")
	@XmlElement
	private Integer study_MembersID;

	// This is the required owning side of the study link. The field has no XmlElement and its
	// getter is XmlTransient, so a member's XML output never includes the study.
	@JoinColumn(name = "StudiesID", referencedColumnName = "StudiesID", nullable = false)
	@ManyToOne(optional = false)
	private Study study;

	// The join column is nullable, so a membership row can exist without a user. This side owns
	// the UsersID foreign key that User's membership collection maps back to.
	@JoinColumn(name = "UsersID", referencedColumnName = "UsersID")
	@ManyToOne(optional = true)
	@XmlElement
	private User user;

	@NotNull
	@Column(name = "COIRequired")
	@XmlElement
	private boolean coiRequired;

	@NotNull
	@Column(name = "WritePermissions")
	@XmlElement
	private boolean writePermissions;

	// Both this text column and memberRole must be non-null to pass bean validation, though an
	// empty string is accepted.
	@NotNull
	@Column(name = "Explaination")
	@XmlElement
	private String explaination;

	@NotNull
	@Column(name = "Notifications")
	@XmlElement
	private boolean notifications;

	@NotNull
	@Column(name = "MemberRole")
	@XmlElement
	private String memberRole;

	@NotNull
	@Column(name = "TeamMember")
	@XmlElement
	private boolean teamMember;

	@NotNull
	@Column(name = "ActiveMember")
	@XmlElement
	private boolean activeMember;

	// Validation fails until this is set; removedAt below has no such rule and may stay null.
	@NotNull
	@Column(name = "CreatedAt")
	@Temporal(TemporalType.TIMESTAMP)
	@XmlElement
	private Date createdAt;

	@Column(name = "RemovedAt")
	@Temporal(TemporalType.TIMESTAMP)
	@XmlElement
	private Date removedAt;

	@Override
	public int hashCode() {
		int hash = 0;
		// The hash is the ID's own value, so ID 17 hashes to 17, and the hash is 0 while the ID is
		// still null.
		hash += (study_MembersID != null ? study_MembersID.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof Study_Members)) {
			return false;
		}
		Study_Members other = (Study_Members) object;
		// This returns false only when exactly one ID is null, or when both are set and differ.
		// Two instances whose IDs are both null fall through and compare equal, and fields such as
		// study, user or memberRole are never compared.
		if ((this.study_MembersID == null && other.study_MembersID != null) || (this.study_MembersID != null && !this.study_MembersID.equals(other.study_MembersID))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("");
		sb.append(" Study_Members.study_MembersID = " + (this.study_MembersID == null ? "NULL" : this.study_MembersID) + "\n");
		sb.append(" Study_Members.memberRole = " + (this.memberRole == null ? "NULL" : this.memberRole) + "\n");
		// Each user detail is guarded separately, so a member with no user prints NULL on all
		// three user lines instead of throwing.
		sb.append(" Study_Members.user.displayName = " + (this.user != null && this.user.getDisplayName() != null ? this.user.getDisplayName() : "NULL") + "\n");
		sb.append(" Study_Members.user.spUser = " + (this.user != null && this.user.getSPUser() != null ? this.user.getSPUser() : "NULL") + "\n");
		sb.append(" Study_Members.user.usersID = " + (this.user != null && this.user.getUsersID() != null ? this.user.getUsersID() : "NULL") + "\n");
		return sb.toString();
	}

	public Integer getStudy_MembersID() {
		return this.study_MembersID;
	}

	public void setStudy_MembersID(Integer study_MembersID) {
		this.study_MembersID = study_MembersID;
	}

	// This annotation says "Don't marshall this object".
	@XmlTransient
	public Study getStudy() {
		return study;
	}

	public void setStudy(Study study) {
		this.study = study;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isCoiRequired() {
		return coiRequired;
	}

	public void setCoiRequired(boolean coiRequired) {
		this.coiRequired = coiRequired;
	}

	public boolean isWritePermissions() {
		return writePermissions;
	}

	public void setWritePermissions(boolean writePermissions) {
		this.writePermissions = writePermissions;
	}

	public String getExplaination() {
		return explaination;
	}

	public void setExplaination(String explaination) {
		this.explaination = explaination;
	}

	public boolean isNotifications() {
		return notifications;
	}

	public void setNotifications(boolean notifications) {
		this.notifications = notifications;
	}

	public String getMemberRole() {
		return memberRole;
	}

	public void setMemberRole(String memberRole) {
		this.memberRole = memberRole;
	}

	public Date getCreatedAt() {
		return this.createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getRemovedAt() {
		return this.removedAt;

	}

	public void setRemovedAt(Date removedAt) {
		this.removedAt = removedAt;
	}

	/**
	 * @return the activeMember
	 */
	public boolean isActiveMember() {
		return activeMember;
	}

	/**
	 * @param activeMember the activeMember to set
	 */
	public void setActiveMember(boolean activeMember) {
		this.activeMember = activeMember;
	}

	/**
	 * @return the teamMember
	 */
	public boolean isTeamMember() {
		return teamMember;
	}

	/**
	 * @param teamMember the teamMember to set
	 */
	public void setTeamMember(boolean teamMember) {
		this.teamMember = teamMember;
	}

}
