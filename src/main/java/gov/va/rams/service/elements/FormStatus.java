package gov.va.rams.service.elements;

/**
 * The completeness of one form in a form validation report.
 */
public enum FormStatus {
    NOT_APPLICABLE, EMPTY, INCOMPLETE, COMPLETE
}
