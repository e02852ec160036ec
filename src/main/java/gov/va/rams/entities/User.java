/*
 * Persists a user account that named queries look up by generated key, login name, permanent login
 * identifier or spUser value. Study memberships point at a user through their own UsersID column.
 * This class only reads them back through a lazily loaded inverse collection. Equality and hashing
 * both use spUser, so users are compared by that value rather than by their database key. Public
 * getters are marshalled to XML except the membership collection, so a member's embedded user does
 * not nest its memberships again.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * User entity
 * @see Serializable
 *
 */
@Entity
@Table(name = "Users")
@XmlRootElement
@NamedQueries( {
		// findByUsersID matches the primary key, so it returns one row at most. The other lookups
		// filter on columns for which this mapping declares no unique constraint. findAll loads
		// every row of the table.
		@NamedQuery(name = "User.findAll", query = "SELECT u FROM User u"),
		@NamedQuery(name = "User.findByUsersID", query = "SELECT u FROM User u WHERE u.usersID = :usersID"),
		@NamedQuery(name = "User.findByLoginName", query = "SELECT u FROM User u WHERE u.loginName = :loginName"),
		@NamedQuery(name = "User.findByPermanentLoginIdentifier", query = "SELECT u FROM User u WHERE u.permanentLoginIdentifier = :permanentLoginIdentifier") ,
		@NamedQuery(name = "User.findBySPUser", query = "SELECT u FROM User u WHERE u.spUser = :spUser")})
public class User implements Serializable {
	/** User entity column values */

	private static final long serialVersionUID = 1L;

	// This is null until the database inserts the row, and equals and hashCode never read it.
	@Id
	@Basic(optional = false)
	@Column
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer usersID;

	// Validation rejects null and any length outside 1 to 50, which matches the 50-character
	// column.
	@Basic(optional = false)
	@NotNull
	@Size(min = 1, max = 50)
	@Column(nullable = false, length = 50)
	private String loginName;

	// The field is optional, and a null value passes the Size check, but a value that is set must
	// be 1 to 100 characters long.
	@Basic
	@Size(min = 1, max = 100)
	@Column(length = 100)
	private String permanentLoginIdentifier;

	// Like loginName, this is required, and validation rejects an empty string because the minimum
	// size is 1.
	@Basic(optional = false)
	@NotNull
	@Size(min = 1, max = 100)
	@Column(nullable = false, length = 100)
	private String displayName;

	@Basic
	@Column
	@Temporal(TemporalType.TIMESTAMP)
	private Date synchronizedTimestamp;

	// This is the nullable integer that equals and hashCode key on; two users that both have null
	// here count as equal and hash to 0.
	@Basic
	@Column
	private Integer spUser;

	// This is the inverse side, mapped by the user field of Study_Members. Adding a member to this
	// collection alone writes nothing, because the membership's user field decides the stored
	// UsersID. With LAZY fetching, the rows load on first access rather than together with the
	// user.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "user")
	private Collection<Study_Members> studyMembersCollection;

	/**
	 * @return the usersID
	 */
	public Integer getUsersID() {
		return usersID;
	}

	/**
	 * @param usersID the usersID to set
	 */
	public void setUsersID(Integer usersID) {
		this.usersID = usersID;
	}

	/**
	 * @return the sPUser
	 */
	public Integer getSPUser() {
		return spUser;
	}

	/**
	 * @param spUser the spUser to set
	 */
	public void setSPUser(Integer spUser) {
		this.spUser = spUser;
	}

	/**
	 * @return the loginName
	 */
	public String getLoginName() {
		return loginName;
	}

	/**
	 * @param loginName the loginName to set
	 */
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * @return the permanentLoginIdentifier
	 */
	public String getPermanentLoginIdentifier() {
		return permanentLoginIdentifier;
	}

	/**
	 * @param permanentLoginIdentifier the permanentLoginIdentifier to set
	 */
	public void setPermanentLoginIdentifier(String permanentLoginIdentifier) {
		this.permanentLoginIdentifier = permanentLoginIdentifier;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the synchronizedTimestamp
	 */
	public Date getSynchronizedTimestamp() {
		return synchronizedTimestamp;
	}

	/**
	 * @param synchronizedTimestamp the synchronizedTimestamp to set
	 */
	public void setSynchronizedTimestamp(Date synchronizedTimestamp) {
		this.synchronizedTimestamp = synchronizedTimestamp;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		// For example, spUser 42 hashes to 42 and a null spUser hashes to 0, which keeps the hash
		// consistent with the spUser-only equals.
		hash += (spUser != null ? spUser.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// Equality is based on spUser only
		if (!(object instanceof User)) {
			return false;
		}
		User other = (User) object;
		// This returns false only when one spUser is null and the other is not, or when both are
		// set and differ. Two users with different usersID or loginName but the same spUser are
		// therefore equal.
		if ((this.spUser == null && other.spUser != null) || (this.spUser != null && !this.spUser.equals(other.spUser))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "gov.va.rams.User[ usersID=" + usersID + " spUser=" + spUser + " loginName=" + loginName + " displayName=" + displayName
		+ " permanentLoginIdentifier" + permanentLoginIdentifier + " ]";
	}

	/**
	 * @return the studyMembersCollection
	 */
	// This annotation says "Don't marshall this object".
	@XmlTransient
	public Collection<Study_Members> getStudyMembersCollection() {
		// Being XmlTransient, this getter keeps marshalling of a user from walking into its
		// memberships, each of which would marshal the user again.
		return studyMembersCollection;
	}

	/**
	 * @param studyMembersCollection the studyMembersCollection to set
	 */
	public void setStudyMembersCollection(Collection<Study_Members> studyMembersCollection) {
		this.studyMembersCollection = studyMembersCollection;
	}
}
