package gov.va.rams.entities;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Enum of types of document templates
 *
 */
public enum TemplateType {

	// ACORP type templates:
	ACORP_MAIN_BODY("ACORP_Main_Body"),
	ACORP_APPENDIX1("ACORP_Appendix1"),
	ACORP_APPENDIX2("ACORP_Appendix2"),
	ACORP_APPENDIX3("ACORP_Appendix3"),
	ACORP_APPENDIX4("ACORP_Appendix4"),
	ACORP_APPENDIX5("ACORP_Appendix5"),
	ACORP_APPENDIX6("ACORP_Appendix6"),
	ACORP_APPENDIX7("ACORP_Appendix7"),
	ACORP_APPENDIX8("ACORP_Appendix8"),
	ACORP_APPENDIX9("ACORP_Appendix9"),
	
	// Form templates:
	FORM_10_0398_RPSS("Form_10-0398_RPSS"),
	FORM_10_9012("Form_10-9012"),
	
	// IACUC-specific templates:
	IACUC_ADVERSE_EVENT_FORM("IACUC-adverse-Event-Form"),
	IACUC_DEVIATIONS_FORM("IACUC-Deviations-form"),
	IACUC_RENEWAL_FORM("IACUC-renewal-form");
	
	/**
	 * This is the stored name, such as "ACORP_Main_Body", and it differs from the constant name
	 * ACORP_MAIN_BODY.
	 */
	private final String templateName;
	
	// static so list is "initialized" once instead of setup for each object:
	private static final List<String> templateTypesList = new ArrayList<String>();
	
	// fill the list with each template name from the enum:
	static
	{
		// Static initialisers run after every constant is built, so values() is complete here and
		// the list keeps declaration order.
		for (TemplateType templateType : TemplateType.values())
		{
			templateTypesList.add(templateType.getTemplateName());
        }
    }



	

	TemplateType(String name) {
		this.templateName = name;
	}

	public String getTemplateName() {
		return this.templateName;
	}

	/**
	 * Allows us to use this enum.contains(x) method to mimic use of collection.contains
	 * @param templateName
	 * @return TRUE if enum contains the templateName value specified
	 */
	public static boolean contains(String templateName)
	{
		// The match is exact and case-sensitive against template names, not constant names.
		// Passing "ACORP_MAIN_BODY" or null returns false.
		return templateTypesList.contains(templateName);
	}
	
	
}
