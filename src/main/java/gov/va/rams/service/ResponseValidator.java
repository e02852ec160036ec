package gov.va.rams.service;

import gov.va.rams.entities.Answer;
import gov.va.rams.entities.ContainedForm;
import gov.va.rams.entities.Form;
import gov.va.rams.entities.FormQuestion;
import gov.va.rams.entities.FormVersion;
import gov.va.rams.entities.Question;
import gov.va.rams.entities.QuestionResponse;
import gov.va.rams.entities.QuestionResponse.Key;
import gov.va.rams.entities.StudyStatus;
import gov.va.rams.service.elements.FormStatus;
import gov.va.rams.service.elements.FormValidation;
import gov.va.rams.service.elements.FormValidationReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.ejb.Singleton;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ResponseValidator {
	@PersistenceContext(unitName = "RAMSPU")
	private EntityManager em;
	/**
	 * Entries disappear once the StudyStatus key is no longer referenced elsewhere, so a later
	 * lookup can miss even after an update.
	 */
	private final WeakHashMap<StudyStatus, FormValidationReport> cache = new WeakHashMap<>();

	/**
	 * Returns null when no report has been built, or when it has been dropped from the weak cache.
	 */
	public FormValidationReport getFormValidationReport(StudyStatus status) {
		return cache.get(status);
	}

	static final Logger logz = LoggerFactory.getLogger(ResponseValidator.class);

	/**
	 * Builds the report from the merged responses. When cleanup is true, responses on disabled
	 * questions are blanked on the managed StudyStatus. The report is cached under the status
	 * passed in.
	 */
	public FormValidationReport updateFormValidationReport(StudyStatus status, Map<Key, QuestionResponse> rollup,
			boolean cleanup) {
		FormValidationReport report = new FormValidationReport();
		// Sets collapse duplicates, so a checkbox question with three ticked answers counts as one
		// answered question.
		final HashSet<Integer> completeQuestionResponseCollection = new HashSet<>();
		final HashSet<Integer> completeAnswersCollection = new HashSet<>();
		for (Map.Entry<Key, QuestionResponse> entry : rollup.entrySet()) {
			QuestionResponse qr = entry.getValue();
			completeQuestionResponseCollection.add(qr.getQuestionsID());
			completeAnswersCollection.add(qr.getAnswersID());
		}

		int vFID = status.getStudy().getFormVersionsID();
		FormVersion version = em.find(FormVersion.class, vFID);
		Form node = version.getRootForm();

		logz.debug("Anwser Collection Size = " + completeAnswersCollection.size());

		// With cleanup off both arguments are null, so no entity is modified.
		updateValidationReport(report, node, completeQuestionResponseCollection, completeAnswersCollection,
				(cleanup) ? em.find(StudyStatus.class, status.getStudyStatusID()) : null, (cleanup) ? rollup : null);
		cache.put(status, report);
		return report;
	}

	/**
	 * Walks only the root's direct contained forms. disabledQuestionAnswers carries over between
	 * forms in iteration order, so a disabled answer only affects questions and forms visited
	 * after it.
	 */
	private void updateValidationReport(FormValidationReport report, Form node, HashSet<Integer> cQRC,
			HashSet<Integer> cAC, StudyStatus cleanup, Map<Key, QuestionResponse> rollup) {
		// Stamped once so every blanked or added response shares the same time.
		if (cleanup != null) {
			cleanup.setUpdatedAt(new Date());
		}
		Set<Integer> disabledQuestionAnswers = new HashSet<>();
		ArrayList<FormValidation> fva = new ArrayList<>();
		for (ContainedForm cf : node.getContainedFormCollection()) {
			// A form that throws is logged at debug and left out of the report. The remaining
			// forms are still processed.
			try {
				final Form f = cf.getContainedForm();

				Collection<FormQuestion> qc = f.getFormQuestionCollection();
				logz.debug("Form narrative = " + f.getNarrative());
				int completenessCount = 0;
				int ignoredCount = 0;
				Question q;
				FormQuestion fq;
				// Questions without a predecessor count as complete only when answered. Questions
				// with a predecessor never count as complete; they count as ignored unless the
				// predecessor answer is given, the question is unanswered and it is not a button.
				// For example, 2 answered plain questions plus one such open dependent gives 2 + 0
				// < 3, which is INCOMPLETE.
				for (Iterator<FormQuestion> iterator = qc.iterator(); iterator.hasNext();) {
					boolean nullify = false;
					fq = iterator.next();
					q = fq.getQuestion();
					if (fq.getRequiredPredecessorAnswersID() != null) {
						//there is a predecessor
						if (disabledQuestionAnswers.contains(fq.getRequiredPredecessorAnswersID())) {
							//Predecessor disabled question
							ignoredCount++;
							nullify = true;
							for (Answer a : q.getAnswerCollection()) {
								disabledQuestionAnswers.add(a.getAnswersID());//implicitly cascade disabling
							}
						} else {
							//Predecessor enabled question
							if (cAC.contains(fq.getRequiredPredecessorAnswersID())
									&& !cQRC.contains(q.getQuestionsID())) {
								//Predecessor is enabled an anwser. Question is not answered. 
								// A switch mode makes a choice but nothing has been set. If it was a button, toss it.
								if (q.getResponseFormat().getName().equals("button")) {
									ignoredCount++;
									nullify = true;
								}
							} else {
								//Predecessor answer not given, or the question already has a response.
								// Toss it.
								ignoredCount++;
								nullify = true;
							}
						}
					} else if (cQRC.contains(q.getQuestionsID())) {
						//Completeness
						// there is no previous or has been passed
						completenessCount++;
					}

					//reset and drop response values that are not valid
					if (cleanup != null && nullify) {
						// Only questions that have a response in the rollup are touched.
						if (cQRC.contains(q.getQuestionsID())) {
							QuestionResponse qr;
							if (q.getResponseFormat().getName().equals("checkbox")) {
								//Multiple responses
								for (int answer = 1; answer <= q.getAnswerCollection().size(); answer++) {
									qr = rollup.get(new Key(q.getQuestionsID(), answer));
									if (qr == null) {
										continue;
									}
									// A response owned by this status is blanked in place. One
									// owned by another status is left alone, and a blank one with
									// the same key is added to this status.
									if (qr.getStudyStatus().equals(cleanup)) {
										for (QuestionResponse search : cleanup.getQuestionResponseCollection()) {
											if (search.equals(qr)) {
												nullout(search);
												search.setUpdatedAt(cleanup.getUpdatedAt());
												break;
											}
										}
									} else {
										qr = new QuestionResponse();
										qr.setQuestionsID(q.getQuestionsID());
										qr.setCheckboxIndex(answer);
										qr.setStudyStatus(cleanup);
										qr.setUpdatedAt(cleanup.getUpdatedAt());
										cleanup.getQuestionResponseCollection().add(qr);
									}
								}
							} else {
								qr = rollup.get(new Key(q.getQuestionsID()));
								if (qr.getStudyStatus().equals(cleanup)) {
									for (QuestionResponse search : cleanup.getQuestionResponseCollection()) {
										if (search.equals(qr)) {
											nullout(search);
											search.setUpdatedAt(cleanup.getUpdatedAt());
											break;
										}
									}
								} else {
									qr = new QuestionResponse();
									qr.setQuestionsID(q.getQuestionsID());
									qr.setStudyStatus(cleanup);
									qr.setUpdatedAt(cleanup.getUpdatedAt());
									cleanup.getQuestionResponseCollection().add(qr);
								}
							}
						}
					}
				}

				// -1 means the form has no predecessor, so the check below relies on answer IDs
				// being non-negative.
				int requiredPredForm = -1;
				if (cf.getRequiredPredecessorAnswersID() != null) {
					logz.debug("Required Form PredecessorAnswersID = " + cf.getRequiredPredecessorAnswersID());
					requiredPredForm = cf.getRequiredPredecessorAnswersID();
				}
				// The form's answers are added to the disabled set so later dependents cascade.
				if (requiredPredForm >= 0 && !cAC.contains(requiredPredForm)) {
					logz.debug("No Form PredecessorAnswersID");
					fva.add(new FormValidation(f, FormStatus.NOT_APPLICABLE));
					for (FormQuestion k : f.getFormQuestionCollection()) {
						for (Answer a : k.getQuestion().getAnswerCollection()) {
							disabledQuestionAnswers.add(a.getAnswersID());
						}
					}
				} else {
					// A form made only of dependent questions always has a count of zero here, so
					// it reports EMPTY.
					if (completenessCount == 0) {
						logz.debug("Response size is zero");
						fva.add(new FormValidation(f, FormStatus.EMPTY));
					} else if ((completenessCount + ignoredCount) < qc.size()) {
						logz.debug("Response size is " + completenessCount);
						fva.add(new FormValidation(f, FormStatus.INCOMPLETE));
					} else if ((completenessCount + ignoredCount) == qc.size()) {
						logz.debug("response complete");
						fva.add(new FormValidation(f, FormStatus.COMPLETE));
					}
				}
				// Reassigns the same list each pass, so the report holds every form processed so
				// far.
				report.setFormStatusCollection(fva);
			} catch (Exception e) {
				logz.debug("Error : " + e.getMessage());
			}
		}
	}

	/**
	 * Keeps the entity and its key so the blank value overrides earlier ones.
	 */
	private void nullout(QuestionResponse qr) {
		qr.setAnswersID(null);
		qr.setResponse(null);
	}

}
