/*
 * JPA entity for Study_Status: one row per stage of a study. It holds a stage counter, a required
 * study, state, creator and updater, and required creation and update timestamps. Responses and
 * comments are owned by this stage through their studyStatus field. Because of cascade ALL, adding
 * them to the live collections returned by the getters and then merging the stage writes them, and
 * there are no setters for those collections. Equality and hashing use only the generated id.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One stage of a study: its counter, state, who created and last updated it, and the responses and
 * comments made in it. New responses and comments reach the database through these collections.
 */
@Entity
@Table(name = "Study_Status")
@XmlRootElement
public class StudyStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "StudyStatusID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer studyStatusID;

    /**
     * A primitive int, so an unset counter is 0.
     */
    @Column(name = "StageCounter")
    private int stageCounter;

    @JoinColumn(name = "StudiesID", referencedColumnName = "StudiesID")
    @ManyToOne(optional = false)
    private Study study;

    @JoinColumn(name = "StudyStatesID", referencedColumnName = "StudyStatesID")
    @ManyToOne(optional = false)
    private StudyState studyState;

    /**
     * TIMESTAMP keeps both the date and the time of day. The column refuses null, so both
     * timestamps must be set before the first insert.
     */
    @Column(name = "CreatedAt", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    @JoinColumn(name = "CreatedBy", referencedColumnName = "UsersID")
    @ManyToOne(optional = false)
    private User createdBy;

    @Column(name = "UpdatedAt", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    @JoinColumn(name = "UpdatedBy", referencedColumnName = "UsersID")
    @ManyToOne(optional = false)
    private User updatedBy;

    /**
     * Inverse side: a QuestionResponse must have its studyStatus set to this stage, or it is
     * stored without the link. Removing the stage also removes its responses.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "studyStatus")
    private Collection<QuestionResponse> questionResponseCollection;

    /**
     * Same ownership rule for comments, through Comment.studyStatus.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "studyStatus")
    private Collection<Comment> commentCollection;

    public Integer getStudyStatusID() {
        return studyStatusID;
    }

    public void setStudyStatusID(Integer studyStatusID) {
        this.studyStatusID = studyStatusID;
    }

    public int getStageCounter() {
        return stageCounter;
    }

    public void setStageCounter(int stageCounter) {
        this.stageCounter = stageCounter;
    }

    /**
     * Kept out of XML/JSON so a stage written inside its study does not write the study again.
     */
    @XmlTransient
    public Study getStudy() {
        return study;
    }

    public void setStudy(Study study) {
        this.study = study;
    }

    public StudyState getStudyState() {
        return studyState;
    }

    public void setStudyState(StudyState studyState) {
        this.studyState = studyState;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * Responses are kept out of the stage's own XML/JSON, and comments are too.
     */
    @XmlTransient
    public Collection<QuestionResponse> getQuestionResponseCollection() {
        return questionResponseCollection;
    }

    @XmlTransient
    public Collection<Comment> getCommentCollection() {
        return commentCollection;
    }

    // Equality is by id alone, so the report and reviewer caches find a stage again in a later
    // request.
    @Override
    public int hashCode() {
        // Integer.hashCode is the value itself, so a stage with id 7 hashes to 7. Every unsaved
        // stage hashes to 0, and the hash changes once persisting assigns the id.
        return studyStatusID != null ? studyStatusID.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof returns false for null, and it also admits subclasses of StudyStatus.
        if (!(object instanceof StudyStatus)) {
            return false;
        }
        StudyStatus other = (StudyStatus) object;
        // Any two unsaved stages (both ids null) are equal to each other, so a hash set holds only
        // one unsaved stage at a time.
        return studyStatusID == null ? other.studyStatusID == null : studyStatusID.equals(other.studyStatusID);
    }
}
