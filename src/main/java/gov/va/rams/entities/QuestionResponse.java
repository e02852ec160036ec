/*
 * JPA entity for the Questions_Responses table, holding one recorded reply to a question under a
 * StudyStatus, with the time it was last updated. The reply is a chosen answer id, free text or
 * neither, optionally for one checkbox index. Key pairs a question id with a checkbox index.
 * rollup uses it to fold a list of replies into the latest reply per question and checkbox, where
 * a reply with neither answer id nor text clears any earlier one. The un-annotated answersID and
 * questionsID fields are still persisted under JPA's default column mapping, as plain ids rather
 * than relations.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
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
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "Questions_Responses")
@XmlRootElement
public class QuestionResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert, so it stays null on a new reply until it is persisted.
     */
    @Id
    @Basic(optional = false)
    @Column(name="QuestionsResponsesID")
    @GeneratedValue(strategy=GenerationType.IDENTITY)
    private Integer questionsResponsesID;

    /**
     * Second element of Key; a null index is allowed and gives the same key as Key(questionsID).
     */
    @Column(name="CheckboxIndex")
    private Integer checkboxIndex;

    @Size(max=1073741823)
    @Column(name="Response")
    private String response;

    @Basic(optional = false)
    @NotNull
    @Column(name = "UpdatedAt")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    private Integer answersID;

    private Integer questionsID;

    /**
     * Required link to the owning StudyStatus; its getter is kept out of XML output.
     */
    @JoinColumn(name = "StudyStatusID", referencedColumnName = "StudyStatusID")
    @ManyToOne(optional=false)
    private StudyStatus studyStatus;

    /**
     * As an ArrayList, a Key takes equals and hashCode from its two elements, so separately built
     * keys with the same question id and checkbox index find the same HashMap entry; Key(12)
     * equals Key(12, null). Adding or removing elements after a key is stored in a map would stop
     * it being found.
     */
    public static class Key extends ArrayList<Integer> {
        private static final long serialVersionUID = 1L;

        public Key(QuestionResponse qr) {
            this(qr.questionsID, qr.getCheckboxIndex());
        }

        public Key(Integer questionsID, Integer checkboxIndex) {
            super(2);
            add(questionsID);
            add(checkboxIndex);
        }

        public Key(Integer questionsID) {
            this(questionsID, null);
        }
    }

    /**
     * Only both fields being null counts as unset; an empty response string still counts as a
     * reply.
     */
    public boolean isUnset() {
        if (answersID == null && response == null) return true;
        return false;
    }

    public QuestionResponse() {
        super();
    }

    @XmlTransient
    public Integer getQuestionsResponsesID() {
        return questionsResponsesID;
    }

    public void setQuestionsResponsesID(Integer questionsResponsesID) {
        this.questionsResponsesID = questionsResponsesID;
    }

    public Integer getCheckboxIndex() {
        return checkboxIndex;
    }

    public void setCheckboxIndex(Integer checkboxIndex) {
        this.checkboxIndex = checkboxIndex;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getAnswersID() {
        return answersID;
    }

    public void setAnswersID(Integer answersID) {
        this.answersID = answersID;
    }

    public Integer getQuestionsID() {
        return questionsID;
    }

    public void setQuestionsID(Integer questionsID) {
        this.questionsID = questionsID;
    }

    @XmlTransient
    public StudyStatus getStudyStatus() {
        return studyStatus;
    }

    public void setStudyStatus(StudyStatus studyStatus) {
        this.studyStatus = studyStatus;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (questionsResponsesID != null ? questionsResponsesID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof QuestionResponse)) {
            return false;
        }
        QuestionResponse other = (QuestionResponse) object;
        if ((this.questionsResponsesID == null && other.questionsResponsesID != null) ||
                (this.questionsResponsesID != null && !this.questionsResponsesID.equals(other.questionsResponsesID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.QuestionResponse[ questionsResponsesID=" + questionsResponsesID + " ]";
    }

    /**
     * Walks the list in order, so a later reply with the same key replaces an earlier one, and an
     * unset reply removes whatever that key held. For example, replies (q5, answer 3), (q5,
     * unset), (q7 checkbox 2, text "x") leave one entry, under [7, 2]. An empty list gives an
     * empty map.
     */
    public static HashMap<Key, QuestionResponse> rollup(List<QuestionResponse> responsesByStage) {
        HashMap<Key, QuestionResponse> rollup = new HashMap<Key, QuestionResponse>();
        for (QuestionResponse qr : responsesByStage) {
            if (qr.isUnset()) {
                rollup.remove(new Key(qr));
            } else {
                rollup.put(new Key(qr), qr);
            }
        }
        return rollup;
    }
}
