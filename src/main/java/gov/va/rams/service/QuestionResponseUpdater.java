package gov.va.rams.service;

import gov.va.rams.entities.QuestionResponse;
import gov.va.rams.entities.Study;
import gov.va.rams.entities.StudyStatus;
import gov.va.rams.entities.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Updates the question responses of a study status in its own transaction
 * and refreshes the status' validation report from the rolled-up responses.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class QuestionResponseUpdater extends Authenticated {
   //The methods found in this class run in NEW transactions so that the
   //returned study status is synchronized with the state of the returned
   //question responses.

   @EJB
   private ResponseValidator responseValidator;

   /**
    * Get a new instance of a given study status so its answers can be converted 
    * for use on the front end.
    *
    * @param fromOldTxact The study status from which to initialize the return
    * @return A managed instance of the study status with its responses loaded
    */
   public StudyStatus getUpdate(StudyStatus fromOldTxact) {
      // Because of REQUIRES_NEW, this reads the status as committed, not the caller's pending
      // changes. A status ID with no row makes find return null, and the next line then throws.
      StudyStatus ss = em.find(StudyStatus.class, fromOldTxact.getStudyStatusID());
      ss.getQuestionResponseCollection(); //initialize collection lazy
      return ss;
   }

   /**
    * Apply the given responses to the study status of the given stage of
    * the given study, which must be the study's current status.
    *
    * @param id  The assigned ID of the study to which to associate all questions and answers
    * @param stage The stage of the study status to update
    * @param responses Responses to add to, or overwrite in, the study status at this stage
    * @param user The user performing the update
    * @return The updated study status
    * @throws ServiceException
    */
   public StudyStatus setStudyResponses(String id, Integer stage,
      Collection<QuestionResponse> responses, User user) {

      // getSingleResult throws if no study, or more than one, has this assigned ID.
      Study s = em.createNamedQuery("Study.findByAssignedID",Study.class).setParameter("assignedID",id).getSingleResult();
      authorize(user,Access.MODIFY,s);

      //collect the responses of the earlier stages
      List<QuestionResponse> responsesByStage = new ArrayList<QuestionResponse>();

      //find the highest status and only allow modification of that one -- otherwise return DENY
      //and note that we're still iterating through all statuses collecting existing question
      //responses so that they can eventually be rolled up in the next section.
      StudyStatus ss = null;
      // Counts down while walking the statuses in collection order and stops at the first with
      // stageCounter >= stage. The result is 0 only if that status is the last one. With stages
      // 1,2,3: stage 3 is allowed, stage 2 leaves 1 and is forbidden, stage 5 finds none and gives
      // notFound. With stages 1,2,4, stage 3 selects the stage-4 status.
      int onlyModifyCurrent = s.getStudyStatusCollection().size();
      for (Iterator<StudyStatus> i = s.getStudyStatusCollection().iterator(); i.hasNext(); ) {
         ss = i.next();
         onlyModifyCurrent -= 1;
         if (ss.getStageCounter() >= stage) {
            break;
         }
         responsesByStage.addAll(ss.getQuestionResponseCollection());
         ss = null;
      }
      // Also reached when the study has no statuses.
      if (ss == null) { throw ServiceException.notFound(); }
      if (onlyModifyCurrent != 0) { throw ServiceException.forbidden(); }

      Date timestamp = new Date();
      for (QuestionResponse newResponse : responses) {
         //find any existing response that matches this question/group/version;
         //update it if found, otherwise append the new response to this status
         QuestionResponse found = null;
         // Only the first existing response with an equal Key is updated. A duplicate key later in
         // the collection is left untouched.
         QuestionResponse.Key searchKey = new QuestionResponse.Key(
            newResponse);
         for (QuestionResponse existingResponse : ss.getQuestionResponseCollection()) {
            if (new QuestionResponse.Key(existingResponse).equals(searchKey)) {
               found = existingResponse;
               break;
            }
         }
         if (found != null) {
            //don't try to remove it from the collection, just override its
            //answerID and response
            found.setAnswersID(newResponse.getAnswersID());
            found.setResponse(newResponse.getResponse());
            found.setUpdatedAt(timestamp);
         } else {
            newResponse.setUpdatedAt(timestamp);
            // Sets both sides of the relation so the new response belongs to this status.
            newResponse.setStudyStatus(ss);
            ss.getQuestionResponseCollection().add(newResponse);
         }
      }
      // Every response changed in this call and the status share one timestamp.
      ss.setUpdatedAt(timestamp);
      ss.setUpdatedBy(user);

      //Add this stage's responses to those of the earlier stages for the validation report.
      responsesByStage.addAll(ss.getQuestionResponseCollection());
      // The rollup covers all earlier stages plus this stage's responses after the changes above.
      responseValidator.updateFormValidationReport(ss,QuestionResponse.rollup(responsesByStage),false);
      return ss;
   }
}
