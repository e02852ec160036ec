/*
 * JPA entity for the Answers table: each row is one answer text of a question, kept at an int
 * position among that question's answers. The answer is tied to its Question through the
 * QuestionsID column, and that link is required. The answer is also written out through JAXB, but
 * without that back link to the question.
 */
package gov.va.rams.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One offered answer of a question, at a position in the question's sequence of answers.
 */
@Entity
@Table(name = "Answers")
@XmlRootElement
public class Answer implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Unlike the other entities here, which use identity columns, this id is drawn from a database
     * sequence, so the provider can know it before the insert.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "AnswersID")
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    private Integer answersID;

    @Lob
    @Column(name = "AnswerValue")
    private String value;

    /**
     * A primitive int, so an answer persisted without a position gets 0. In the example form,
     * "Animal" is the second answer of its question and has position 2, so positions there start
     * at 1.
     */
    @Column(name = "SequencePosition")
    private int sequencePosition;

    /**
     * optional = false: every answer must have its question set before it is persisted.
     */
    @JoinColumn(name = "QuestionsID", referencedColumnName = "QuestionsID")
    @ManyToOne(optional = false)
    private Question question;

    public Integer getAnswersID() {
        return answersID;
    }

    public void setAnswersID(Integer answersID) {
        this.answersID = answersID;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getSequencePosition() {
        return sequencePosition;
    }

    public void setSequencePosition(int sequencePosition) {
        this.sequencePosition = sequencePosition;
    }

    /**
     * Left out of XML/JSON, so an answer written inside its question's answerCollection does not
     * write that question again.
     */
    @XmlTransient
    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }
}
