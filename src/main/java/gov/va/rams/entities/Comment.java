/*
 * Maps one row of the Comments table to a JPA entity that also binds to XML. A comment belongs to
 * one required user and one study status. It carries its text, its published and red-flag switches
 * and its creation time. The form, question and answer it refers to are stored as plain integer
 * columns rather than relationships. Identity, equality and hashing all rest on the
 * database-generated comment ID, so an instance only gets that identity once it has been inserted.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Because XML access is NONE, only members marked with XmlElement are written to XML, which leaves
 * studyStatus out.
 */
@Entity
@Table(name = "Comments")
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database assigns this value through an identity column on insert, so it stays null on a
     * new instance until the entity is persisted.
     */
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "CommentsID")
    @XmlElement
    private Integer commentsID;

    /**
     * This and the question and answer IDs below are stored as bare integers, so JPA neither loads
     * nor joins the rows they refer to, and any of them may be null.
     */
    @Basic
    @Column(name = "FormsID")
    @XmlElement
    private Integer formsID;

    @Basic
    @Column(name = "QuestionsID")
    @XmlElement
    private Integer questionsID;

    @Basic
    @Column(name = "AnswersID")
    @XmlElement
    private Integer answersID;

    /**
     * Required on both sides: the join column is not nullable and the relation is not optional, so
     * a comment cannot be saved without a user.
     */
    @JoinColumn(name = "UsersID",
                referencedColumnName = "UsersID",
                nullable = false)
    @ManyToOne(optional = false)
    @XmlElement
    private User user;

    @Basic(optional = false)
    @NotNull
    @Size(min = 1,
          max = 1073741823)
    @Column(name = "HyperText")
    @XmlElement
    private String hyperText;

    /**
     * As a primitive, this and redFlagged start as false on a new instance and can never be null,
     * so the NotNull check always passes for them.
     */
    @Basic(optional = false)
    @NotNull
    @Column(name = "Published")
    @XmlElement
    private boolean published;

    @Basic(optional = false)
    @NotNull
    @Column(name = "RedFlagged")
    @XmlElement
    private boolean redFlagged;

    @Basic(optional = false)
    @NotNull
    @Column(name = "CreatedAt")
    @Temporal(TemporalType.TIMESTAMP)
    @XmlElement
    private Date createdAt;

    /**
     * Requested lazily and kept out of XML, so reading a comment need not pull in its study status
     * until the getter is used.
     */
    @JoinColumn(name = "StudyStatusID",
                referencedColumnName = "StudyStatusID")
    @ManyToOne(optional = false,
               fetch = FetchType.LAZY)
    private StudyStatus studyStatus;

    /**
     * @return the commentsID
     */
    public Integer getCommentsID() {
        return commentsID;
    }

    /**
     * @param commentsID the commentsID to set
     */
    public void setCommentsID(Integer commentsID) {
        this.commentsID = commentsID;
    }

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return the hyperText
     */
    public String getHyperText() {
        return hyperText;
    }

    /**
     * @param hyperText the hyperText to set
     */
    public void setHyperText(String hyperText) {
        this.hyperText = hyperText;
    }

    /**
     * @return the published
     */
    public boolean getPublished() {
        return published;
    }

    /**
     * @param published the published to set
     */
    public void setPublished(boolean published) {
        this.published = published;
    }

    /**
     * @return the redFlagged
     */
    public boolean getRedFlagged() {
        return redFlagged;
    }

    /**
     * @param redFlagged the redFlagged to set
     */
    public void setRedFlagged(boolean redFlagged) {
        this.redFlagged = redFlagged;
    }

    /**
     * @return the createdAt
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * @param createdAt the createdAt to set
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return the studyStatus
     */
    @XmlTransient
    public StudyStatus getStudyStatus() {
        return studyStatus;
    }

    /**
     * @param studyStatus the studyStatus to set
     */
    public void setStudyStatus(StudyStatus studyStatus) {
        this.studyStatus = studyStatus;
    }

    /**
     * Uses only the ID: an ID of 42 gives a hash of 42, and an unsaved comment with a null ID
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (commentsID != null ? commentsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Comment)) {
            return false;
        }
        Comment other = (Comment) object;
        // Two comments are equal when their IDs are equal or when both IDs are null; a null ID
        // never equals a set one.
        if ((this.commentsID == null && other.commentsID != null) || (this.commentsID != null && !this.commentsID.equals(other.commentsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.Comment[ commentsID=" + commentsID + " ]";
    }

    /**
     * @return the formsID
     */
    public Integer getFormsID() {
        return formsID;
    }

    /**
     * @param formsID
     *            the formsID to set
     */
    public void setFormsID(Integer formsID) {
        this.formsID = formsID;
    }

    /**
     * @return the questionsID
     */
    public Integer getQuestionsID() {
        return questionsID;
    }

    /**
     * @param questionsID
     *            the questionsID to set
     */
    public void setQuestionsID(Integer questionsID) {
        this.questionsID = questionsID;
    }

    /**
     * @return the answersID
     */
    public Integer getAnswersID() {
        return answersID;
    }

    /**
     * @param answersID
     *            the answersID to set
     */
    public void setAnswersID(Integer answersID) {
        this.answersID = answersID;
    }
}
