/*
 * JPA entity for the Questions table, holding one question's required hypertext, optional
 * other-option and help text, the answers offered for it and the response format it uses. Answers
 * load eagerly with the question, sorted by sequencePosition. Every persist, merge or remove on a
 * question cascades to them, while the foreign key itself belongs to each Answer's question field.
 * Equality and hashing look only at the generated id, so they behave differently before and after
 * the entity is persisted.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "Questions")
@XmlRootElement
public class Question implements Serializable {
    private static final long serialVersionUID = 1L;

    // Drawn from a sequence when persisted, so the ids of a loaded form version follow the order
    // of its CSV sheet, as the shipped document mapping rows expect.
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    @Column(name = "QuestionsID")
    private Integer questionsID;

    /**
     * Required and non-empty; the Integer.MAX_VALUE upper bound leaves the one-character minimum
     * as the only real size check.
     */
    @Basic(optional = false)
    @Lob
    @NotNull
    @Size(min = 1, max = Integer.MAX_VALUE)
    @Column(name = "QuestionHyperText")
    private String questionHyperText;

    /**
     * May be null, and with no minimum length an empty string also passes validation.
     */
    @Lob
    @Size(max = Integer.MAX_VALUE)
    @Column(name = "OtherOptionHyperText")
    private String otherOptionHyperText;

    @Lob
    @Size(max = Integer.MAX_VALUE)
    @Column(name = "HelpHyperText")
    private String helpHyperText;

    /**
     * This is the inverse side of the relation: adding an Answer here does not write its foreign
     * key unless that Answer's question field is set too. The sequencePosition ordering applies
     * when the list is read from the database, not to elements added in memory.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "question", fetch =
            FetchType.EAGER)
    @OrderBy("sequencePosition")
    private Collection<Answer> answerCollection;

    /**
     * Every stored question must point at a ResponseFormat through the ResponseFormatsID column.
     */
    @JoinColumn(name = "ResponseFormatsID", referencedColumnName =
            "ResponseFormatsID")
    @ManyToOne(optional = false)
    private ResponseFormat responseFormat;

    public Question() {
    }

    public Integer getQuestionsID() {
        return questionsID;
    }

    public void setQuestionsID(Integer questionsID) {
        this.questionsID = questionsID;
    }

    public String getQuestionHyperText() {
        return questionHyperText;
    }

    public void setQuestionHyperText(String questionHyperText) {
        this.questionHyperText = questionHyperText;
    }

    public String getOtherOptionHyperText() {
        return otherOptionHyperText;
    }

    public void setOtherOptionHyperText(String otherOptionHyperText) {
        this.otherOptionHyperText = otherOptionHyperText;
    }

    public String getHelpHyperText() {
        return helpHyperText;
    }

    public void setHelpHyperText(String helpHyperText) {
        this.helpHyperText = helpHyperText;
    }

    /**
     * Returns the held collection itself, so changes made through it reach the entity; it is null
     * on a new instance until set.
     */
    public Collection<Answer> getAnswerCollection() {
        return answerCollection;
    }

    public void setAnswerCollection(Collection<Answer> answerCollection) {
        this.answerCollection = answerCollection;
    }

    public ResponseFormat getResponseFormat() {
        return responseFormat;
    }

    public void setResponseFormat(ResponseFormat responseFormat) {
        this.responseFormat = responseFormat;
    }

    /**
     * The hash comes only from the id, so an unsaved question hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (questionsID != null ? questionsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Question)) {
            return false;
        }
        Question other = (Question) object;
        // Ids alone decide equality: two questions with id 7 are equal whatever their text, and
        // two whose ids are both null are equal as well.
        if ((this.questionsID == null && other.questionsID != null) ||
                (this.questionsID != null &&
                        !this.questionsID.equals(other.questionsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.Question[ questionsID=" + questionsID +
                " ]";
    }
}
