/*
 * Fills a Word form template with answers and returns the filled document as a new temporary file.
 * doGeneration first calls addWaterMark, which loads a classpath .docx into the shared
 * wordMLPackage field and, for an unapproved form, puts an image paragraph at the top. It then
 * calls populateForm, which edits that same package. Each Response's type picks how its value is
 * applied: Boolean values tick a named checkbox form field, Header values replace text in section
 * headers, Table values are grouped by key and expanded into labelled paragraphs and a table, and
 * the rest fill bookmarked fields. addWaterMark must run before populateForm, and doGeneration
 * holds the instance lock across both steps while they use wordMLPackage, DOCX_OUT and image.
 */
package gov.va.rams.docx4j;

import gov.va.rams.entities.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.finders.ClassFinder;
import org.docx4j.finders.RangeFinder;
import org.docx4j.jaxb.Context;
import org.docx4j.model.fields.merge.DataFieldName;
import org.docx4j.model.structure.DocumentModel;
import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTFFCheckBox;
import org.docx4j.wml.CTFFData;
import org.docx4j.wml.CTFFName;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTVerticalJc;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.STVerticalJc;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblGrid;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocXFormGenerator {
	
	/**
	 * String responses fill bookmarks, while Boolean, Table and Header each take their own path in
	 * populateForm.
	 */
	public enum ResponseType{
		Boolean, 
		String,
		Table,
		Header
	}
	
	/**
	 * bookMarkName is the bookmark, checkbox field name, table key or header placeholder,
	 * depending on type. A null value makes populateForm skip the response for every type.
	 */
	public static class Response{
		public ResponseType type;
		public String value;
		public String bookMarkName;
		
		public Response(ResponseType type, String value, String bookMarkName) {
			this.type = type;
			this.value = value;
			this.bookMarkName = bookMarkName;
		}
	}

	final static Logger logz = LoggerFactory.getLogger(DocXFormGenerator.class);
	
	/**
	 * Resolves the name from the classpath root through the class loader, and returns null when
	 * there is no such resource.
	 */
	private static InputStream open(String file) {
		return DocXFormGenerator.class.getClassLoader().getResourceAsStream(file);
	}
	
	/**
	 * Replaced by getImage on each addWaterMark call. The watermarked but unfilled template is
	 * saved here, and only for unapproved forms.
	 */
	File DOCX_OUT;
	/**
	 * Read by replaceBookmarkContents: when true, the bookmark start and end markers are removed
	 * along with the content between them. When false, only the content between them is replaced.
	 */
	private boolean DELETE_BOOKMARK=false;

	ObjectFactory factory = Context.getWmlObjectFactory();
	
	/**
	 * Set by addWaterMark and then edited in place by populateForm; it holds the working document
	 * between those two calls.
	 */
	private WordprocessingMLPackage wordMLPackage;

	/**
	 * Main service method.  Produces the word form doc
	 * @param sectionNumber section number
	 * @param responses LinkedList of all responses
	 * @param formType name of the form template
	 * @param user current user
	 * @param approved whether the form is approved
	 * @return File of completed word doc
	 * @throws Exception
	 */
	public synchronized File doGeneration(Integer sectionNumber, LinkedList<Response> responses, String formType, User user, boolean approved)
			throws Exception {

		// used to determine whether or not to add a watermark 
		addWaterMark(formType, approved);
		
		// the template should contain bookmarks for all data fields.  
		// fill in the data fields
		return populateForm(sectionNumber, responses, user);
		
	}
	
	/**
	 * Load the form template and, if not approved, add the not-approved image and save a copy of it to DOCX_OUT
	 * @param formType name of the form template
	 * @param approved true/false whether or not the form is approved
	 * @throws Exception 
	 */
	public void addWaterMark(String formType, boolean approved) throws Exception{
		
		if (formType.equals("InformedConsent")) {
			formType = "ConsentForm"; // filename is not InformedConsent.docx 
		}
		
		// For example, formType InformedConsent resolves to ConsentForm.docx, and any other name X
		// resolves to X.docx.
		formType = formType.concat(".docx");
	
		// Runs for approved forms too, so every call also creates a fresh DOCX_OUT temp file and
		// rereads the image.
		image = getImage();
		// Closes the template stream once load returns, and replaces any package loaded by an
		// earlier call.
		try (InputStream template = open(formType)) {
			this.wordMLPackage = WordprocessingMLPackage.load(template);
		}

		// A form that is not approved carries the image in a paragraph of its own at its head.
		if (approved == false) {
			Drawing drawing = factory.createDrawing();
			// The bytes become an image part of this package, and createImageInline is given a
			// filename hint, alt text, two ids and link set to false, so the image is embedded
			// rather than linked.
			drawing.getAnchorOrInline().add(BinaryPartAbstractImage.createImagePart(wordMLPackage, image)
					.createImageInline("notapproved.png", "Not approved", 1, 2, false));
			// The drawing is wrapped in a run, and the run in a paragraph, so that it can sit in
			// the body content.
			R run = factory.createR();
			run.getContent().add(drawing);
			P paragraph = factory.createP();
			paragraph.getContent().add(run);
			this.wordMLPackage.getMainDocumentPart().getContent().add(0, paragraph);
		}

		try {
	        if(approved==false){
				// populateForm later saves the filled version to a separate file, so DOCX_OUT
				// keeps the unfilled copy.
				this.wordMLPackage.save(DOCX_OUT);
			}
		}catch (Docx4JException e) {
	        // Only save failures are rewrapped here; a failure while loading the template
	        // propagates unchanged from the earlier try.
	        throw new Exception("Had a problem retrieving the template document", e);
	    }
	}
	
	/**
	 * Iterates through Responses and calls appropriate populate method
	 * @param sectionNumber section number
	 * @param responses LinkedList of all responses
	 * @param user current user
	 * @return File of completed word doc
	 * @throws Exception
	 */
	public  File populateForm(Integer sectionNumber, LinkedList<Response> responses, User user)
			throws Exception {
		
		// String-type values keyed by bookmark name, all applied after the loop by
		// placeContentOnBookmark. A repeated name keeps only its last value.
		Map<DataFieldName, String> map = new HashMap<DataFieldName, String>();
		// Table values are grouped per key in response order. For example, Table responses (K,a)
		// and (K,b) give {K:[a,b]}, which later becomes two name blocks.
		Map<String,ArrayList<String>> tableMap = new HashMap<String,ArrayList<String>>();
		// Each call writes to a new temp file, separate from DOCX_OUT.
		File file = File.createTempFile("gen", ".docx");

		for(Response response:responses) {
			// Checkboxes are set immediately during the loop. Any non-null value checks the named
			// box, because checkFormCheckBox never reads the answer text.
			if(response.type==ResponseType.Boolean) {
				if(response.value!=null)
					checkFormCheckBox(wordMLPackage, response.bookMarkName, response.value);
			}else if(response.type==ResponseType.Table){
				if(response.value!=null) {
					if(tableMap.get(response.bookMarkName)!=null) {
						ArrayList<String> tableList = tableMap.get(response.bookMarkName);
						tableList.add(response.value);
						tableMap.put(response.bookMarkName, tableList);
					}
					else {
						ArrayList<String> tableList = new ArrayList<String>();
						tableList.add(response.value);
						tableMap.put(response.bookMarkName, tableList);
					}
				}
			}else if(response.type==ResponseType.Header){
				// Header placeholders are also replaced during the loop, and only when the package
				// yields a document model.
				if(response.value!=null && wordMLPackage.getDocumentModel()!= null) {
					replaceElementFromHeader(wordMLPackage.getDocumentModel(), response.bookMarkName, response.value);
				}
			}
			else{
				// Put data into map
				if(response.value!=null) {
					map.put(new DataFieldName(response.bookMarkName), response.value);
				}
			}
		}

		logz.debug("Title = " + wordMLPackage.getTitle());

		MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();

		Document wmlDocumentEl = documentPart.getJaxbElement();
		Body body = wmlDocumentEl.getBody();

		// Only the body content is searched, so bookmarks in headers or footers are not filled
		// here.
		placeContentOnBookmark(body.getContent(), map);
		
		createDynamicTable(documentPart,tableMap);

		// This is the package addWaterMark loaded, so the image paragraph, if added, is in this
		// output too.
		wordMLPackage.save(file);

		return file;
	}
		
	/**
	 * Shared static formatter; the static block fixes its zone to UTC, so the X pattern letter
	 * prints Z for the offset.
	 */
	private static final SimpleDateFormat modifiedFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
	
	static{
		modifiedFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Bytes of notapproved.png, reread on each addWaterMark call.
	 */
	private byte[] image;
	File imageFile;

	/**
	 * Besides returning the image bytes, this creates the DOCX_OUT temp file and marks it for
	 * deletion when the JVM exits, so DOCX_OUT is set only after this runs.
	 */
	private byte[] getImage() throws IOException {

		DOCX_OUT = File.createTempFile("watermark", ".docx");
		DOCX_OUT.deleteOnExit();
		
		try (InputStream is = open("notapproved.png")) {
			// Reads one byte at a time into boxed Bytes, then copies them into an array exactly as
			// long as the stream.
			ArrayList<Byte> byteList = new ArrayList<Byte>();
			int b = -1;
			// read returns 0 to 255, or -1 at end of stream. The cast to byte turns, for example,
			// 255 into -1 in the array, which is the same bit pattern.
			while ((b = is.read()) != -1) {
				byteList.add((byte) b);
			}

			byte[] bytes = new byte[byteList.size()];

			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = byteList.get(i);
			}
			return bytes;
		}
	}

	/**
	 * Check the form checkbox whose field name matches the given name
	 * 
	 * @param wordMLPackage
	 * @param checkbox name of the checkbox form field
	 * @param answer
	 * @throws JAXBException
	 */
	private static void checkFormCheckBox(WordprocessingMLPackage wordMLPackage, String checkbox, String answer) throws JAXBException {

		// Collects every field character in the body, in document order; only BEGIN ones are
		// examined for form field data.
		ClassFinder fldchar_finder = new ClassFinder(FldChar.class);
		new TraversalUtil(wordMLPackage.getMainDocumentPart().getJaxbElement().getBody().getContent(), fldchar_finder);

		for (Object fld_o : fldchar_finder.results) {
			FldChar fld = (FldChar) fld_o;
			if (fld.getFldCharType() == STFldCharType.BEGIN) {
				// Searches only this field character's subtree for its form field data.
				ClassFinder ctff_finder = new ClassFinder(CTFFData.class);
				new TraversalUtil(fld, ctff_finder);

				for (Object ctff_obj : ctff_finder.results) {

					if (ctff_obj instanceof CTFFData) {
						CTFFData c_d = (CTFFData) ctff_obj;
						List<JAXBElement<?>> el_list = c_d.getNameOrEnabledOrCalcOnExit();
						
						// Reset for each form field, so a name match in one field never affects
						// another field.
						boolean checkBoxBookMarkExists = false;

						for (JAXBElement<?> j_el : el_list) {

							if(j_el.getValue() instanceof CTFFName){
								CTFFName n = (CTFFName) j_el.getValue();
								// The field name must match exactly, including case.
								if(n.getVal().equals(checkbox))
									checkBoxBookMarkExists=true;
							}

							// A checkbox element is set only if it comes after the matching name
							// element in the same list. Once set, the flag stays true for the rest
							// of that list.
							if (checkBoxBookMarkExists && j_el.getValue() instanceof CTFFCheckBox) {
								// Boxes are only ever set to checked, never cleared, so a box
								// already checked in the template stays checked.
								BooleanDefaultTrue booleanDefaultTrue = new BooleanDefaultTrue();
								booleanDefaultTrue.setVal(Boolean.TRUE);
								CTFFCheckBox c = (CTFFCheckBox) j_el.getValue();
								if(c!=null)
									c.setChecked(booleanDefaultTrue);
								
							}

						}
					}

				}

			}

		}

	}
	
	/**
	 * Fill in data fields
	 * @param paragraphs
	 * @param data
	 * @throws Exception
	 */
	public  void replaceBookmarkContents(List<Object> paragraphs, Map<DataFieldName, String> data) throws Exception{
		
		// RangeFinder pairs bookmark starts with their end markers while TraversalUtil walks the
		// given content.
		RangeFinder rt = new RangeFinder("CTBookmark", "CTMarkupRange");
		new TraversalUtil(paragraphs, rt);
		
		for (CTBookmark bm : rt.getStarts()) { 
			
			// do we have a value to replace the bookmark content with;
			if (bm.getName() == null) continue;
			
			// Bookmarks whose name has no entry in data are left as they are.
			String value = data.get( new DataFieldName(bm.getName()) );
			if (value == null) continue;

			try {
				
				List<Object> theList=null;
				// Only bookmarks whose start sits directly in a paragraph are handled; all others
				// are skipped.
				if (bm.getParent() instanceof P ) {
					
					theList = ((ContentAccessor)(bm.getParent())).getContent();
	
					// Positions in the paragraph content. A -1 means the marker was not found,
					// which fails the check below and leaves the paragraph unchanged.
					int rangeStart=-1;
					int rangeEnd=-1;
					int i = 0;
					for (Object ox : theList) { 
						Object listEntry = XmlUtils.unwrap(ox);
						if (listEntry.equals(bm)) {
							if (DELETE_BOOKMARK) {
								rangeStart = i;
							} else {
								rangeStart = i+1;
							}
						} else if ( listEntry instanceof CTMarkupRange 
								&& ((CTMarkupRange)listEntry).getId().equals(bm.getId() ) ) {
							if (DELETE_BOOKMARK) {
								rangeEnd = i;
								break;
							} else {
								rangeEnd = i-1;
								break;
							}
						}
						i++;
					}
					// With DELETE_BOOKMARK false, a start at index 2 and an end at 5 give
					// rangeStart 3 and rangeEnd 4, so entries 4 and 3 are removed and one run
					// holding the value goes in at 3. An empty bookmark (start 2, end 3) gives 3
					// and 2 and is left untouched.
					if (rangeStart>0 && rangeEnd >= rangeStart) {
						// Removing from the highest index down keeps the lower indices still to be
						// removed valid.
						for (int j=rangeEnd; j>=rangeStart; j--) {
							theList.remove(j);
						}
						// Finally, add our replacement text
						R run = factory.createR();
						Text t = factory.createText();
						run.getContent().add(t);
						t.setValue(value);
						// The inserted run carries no run properties of its own.
						theList.add(rangeStart, run);
						
					}
				}
			} catch (ClassCastException cce) {
				// A ClassCastException only skips the current bookmark: it is logged at debug
				// level and the loop moves on.
				logz.debug(cce.getMessage().toString());
				logz.debug(cce.getStackTrace().toString());
			} 
		}
	}
	
	/**
	 * Fill in data fields
	 * @param paragraphs
	 * @param data
	 * @throws Exception
	 */
	public  void placeContentOnBookmark(List<Object> paragraphs, Map<DataFieldName, String> data) throws Exception{
		
		// Same bookmark search as replaceBookmarkContents, but this variant keeps the existing
		// runs and their formatting and overwrites a placeholder Text in place.
		RangeFinder rt = new RangeFinder("CTBookmark", "CTMarkupRange");
		new TraversalUtil(paragraphs, rt);
		
		for (CTBookmark bm : rt.getStarts()) { 
			
			// do we have a value to replace the bookmark content with;
			if (bm.getName() == null) continue;
			
			String value = data.get( new DataFieldName(bm.getName()) );
			if (value == null) continue;

			try {
				
				List<Object> theList=null;
				// valuePlaced turns true at the first qualifying Text. bookMarkFound stays true
				// from the bookmark start until the matching end stops the scan.
				boolean valuePlaced=false;
				boolean bookMarkFound=false;
				
				// Runs are removed after the scan, because removing from theList inside the
				// for-each would throw ConcurrentModificationException.
				List<Object>removeList = new ArrayList<Object>();
				
				if (bm.getParent() instanceof P ) {
					
					theList = ((ContentAccessor)(bm.getParent())).getContent();
	
					for (Object ox : theList) { 
						Object listEntry = XmlUtils.unwrap(ox);
						
						// The field runs from this bookmark's start to its end.
						if (bookMarkFound && listEntry instanceof CTMarkupRange && ((CTMarkupRange)listEntry).getId().equals(bm.getId())) {
							break;
						}
						// Entries before the bookmark start are ignored; the start itself and
						// everything up to the end are examined.
						if (listEntry.equals(bm) || bookMarkFound==true) {
							bookMarkFound=true;
							if(listEntry instanceof R) {
								
								R r=(R)listEntry;
								
								for(Object rox:r.getContent()) {
									Object wtlistEntry = XmlUtils.unwrap(rox);
									
									if(wtlistEntry instanceof Text) {
										Text t = (Text)wtlistEntry;
										if(valuePlaced==false){
											// The placeholder must be a Text of exactly one
											// character with no xml:space attribute. For example,
											// in a bookmark holding runs X and Y, X becomes the
											// value and the run holding Y is removed. Runs before
											// the qualifying Text are kept.
											if(t!=null && t.getValue().length()==1 && t.getSpace()==null){
												t.setValue(value);
												valuePlaced=true;
											}
										}
										else{
											// Every Text after the placed one marks its whole run
											// for removal. This includes a later Text in the same
											// run as the value, which takes the value with it. A
											// run may be listed more than once.
											removeList.add(listEntry);
										}
									}
								}
							}
						} 
					}
					
					// If no Text qualifies, valuePlaced stays false and nothing is removed, so the
					// field keeps its template text.
					for(Object ox:removeList) {
						theList.remove(ox);
					}
				}
			} catch (ClassCastException cce) {
				logz.debug(cce.getMessage().toString());
				logz.debug(cce.getStackTrace().toString());
			} 
		}
	}

	/**
	 * Create table for multiple entries 
	 * @param documentPart
	 * @param tableMap
	 * @throws Exception
	 */
	private void createDynamicTable(MainDocumentPart documentPart,Map<String,ArrayList<String>> tableMap) throws Exception {
		
		// For each key, a paragraph containing the key text marks where the name blocks are
		// inserted.
		for(Map.Entry<String, ArrayList<String>> m : tableMap.entrySet()) { 
			
			// The key is spliced into a single-quoted XPath literal and matched with contains. So
			// it must not contain an apostrophe, and a key that is part of longer text also
			// matches.
			String xpath = "//w:p[w:r[w:t[contains(text(),'"+m.getKey()+"'"+")]]]";
			// The returned nodes are the live JAXB objects, so setting values on them changes the
			// document.
			List<Object> list = documentPart.getJAXBNodesViaXPath(xpath,
					false);
			for (Object o : list) {
				Object o2 = XmlUtils.unwrap(o);

				if (o2 instanceof P) {
					P p = (P) o2;

					// This second search covers the whole document, not just p. Only Text nodes
					// exactly equal to the key are blanked; text that merely contains the key is
					// kept.
					xpath = "//w:t[contains(text(),'"+m.getKey()+"'"+")]";
					List<Object> list1 = documentPart.getJAXBNodesViaXPath(xpath,
							false);
					for (Object o1 : list1) {
						Object o3 = XmlUtils.unwrap(o1);
	
						if (o3 instanceof Text) {
							Text r = (Text) o3;
							if(r.getValue().equals(m.getKey())){
								r.setValue("");
							}
						}
	
					}
					
					// Null or empty names add nothing; every other name adds six elements after the
					// paragraph (a paragraph can't hold paragraphs): three labelled paragraphs, two
					// spacer paragraphs and one table.
					List<Object> siblings = ((ContentAccessor) p.getParent()).getContent();
					// Each insert uses ++at, so blocks follow p in order. For example, with p at
					// index 4 and two names, the first block fills 5 to 10 and the second fills 11
					// to 16.
					int at = siblings.indexOf(p);
					for(String name:m.getValue()) {
						if(name!=null && name.isEmpty()==false){
							siblings.add(++at, createPara("Name",name,Boolean.TRUE));
							siblings.add(++at, createPara("Animal research experience", "", Boolean.TRUE));
							siblings.add(++at, createLineBreak());
							siblings.add(++at, createPara("Qualifications to perform specific procedures","",Boolean.FALSE));
							siblings.add(++at, createTable());
							siblings.add(++at, createLineBreak());
						}
					}
				}
			}
		}
	}

	/**
	 * Create paragraph to place on resulting form
	 * @param name contains label names
	 * @param value value to place
	 * @param showBlackRightPointer controls display of the right pointer
	 * @return
	 * @throws Exception
	 */
	private P createPara(String name,String value, boolean showBlackRightPointer) throws Exception {
		
		// The paragraph is built as a WordprocessingML string and unmarshalled, so the namespace
		// declaration on w:p is needed for the parse to succeed.
		StringBuilder strP = new StringBuilder(
				"<w:p xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"");
		strP.append(">");

		// Left indent 1080 with a 360 hanging indent, and single line spacing with no space after.
		// Fonts are Arial, with SimSun for East Asian text.
		strP.append("<w:pPr><w:autoSpaceDE w:val=\"0\"/><w:autoSpaceDN w:val=\"0\"/><w:spacing w:lineRule=\"auto\" w:line=\"240\" w:after=\"0\"/><w:ind w:left=\"1080\" w:hanging=\"360\"/><w:rPr>");
		strP.append("<w:rFonts w:cs=\"Arial\" w:hAnsi=\"Arial\" w:eastAsia=\"SimSun\" w:ascii=\"Arial\"/>");
		strP.append("</w:rPr>");
		strP.append("</w:pPr>");
	
		strP.append("<w:r w:rsidRPr=\"003F5F01\"><w:rPr><w:rFonts w:cs=\"Arial\" w:hAnsi=\"Arial\" w:eastAsia=\"SimSun\" w:ascii=\"Arial\"/></w:rPr>");
		// Text is escaped before being spliced in, so a value like A & B parses and reads back as
		// A & B. With the pointer, the text becomes Name►A & B.
		strP.append("<w:t>"+escapeXml(name));
		if(showBlackRightPointer) {
			strP.appendCodePoint(0x25BA); // black right pointer
		}
		// A null value would show as the word null, because concatenation turns the null returned
		// by escapeXml into that text.
		strP.append(escapeXml(value)+"</w:t>");
		strP.append("</w:r>");

		strP.append("</w:p>");
				
		P para = (P)XmlUtils.unmarshalString(strP.toString());
		return para;
	
	}

	/**
	 * Escape XML markup characters in text placed inside a w:t element
	 * @param text
	 * @return
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// The & is replaced first so the & in entities added afterwards is not escaped again; for
		// example, <a&b> becomes &lt;a&amp;b&gt;. Quotes are kept, which element text allows.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Place blank paragraph on document for proper spacing
	 * @return
	 * @throws Exception
	 */
	private P createLineBreak() throws Exception {
		
		// Same paragraph properties as createPara but without the hanging indent and with no run,
		// giving one blank line of spacing.
		StringBuilder strP = new StringBuilder(
				"<w:p xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"");
		strP.append(">");
		strP.append("<w:pPr><w:autoSpaceDE w:val=\"0\"/><w:autoSpaceDN w:val=\"0\"/><w:spacing w:lineRule=\"auto\" w:line=\"240\" w:after=\"0\"/><w:ind w:left=\"1080\"/><w:rPr>");
		strP.append("<w:rFonts w:cs=\"Arial\" w:hAnsi=\"Arial\" w:eastAsia=\"SimSun\" w:ascii=\"Arial\"/>");
		strP.append("</w:rPr>");
		strP.append("</w:pPr>");

		strP.append("</w:p>");
		
		P para = (P)XmlUtils.unmarshalString(strP.toString());
		return para;
	
	}
	
	/**
	 * Create table to place on resulting form
	 * @return
	 * @throws Exception
	 */
	private Tbl createTable() throws Exception {
		
		// A local ObjectFactory is used here instead of the shared field.
		ObjectFactory factory = new ObjectFactory(); 
		Tbl tbl = factory.createTbl();

		// Table properties are parsed from XML: TableGrid style, a total width of 10170 dxa
		// (twentieths of a point), an indent of 828, and single borders of 4 eighths of a point on
		// every edge and between cells.
		StringBuilder strTblPr = new StringBuilder("<w:tblPr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"");
		strTblPr.append(">");
		strTblPr.append("<w:tblStyle w:val=\"TableGrid\"/>");
		strTblPr.append("<w:tblW w:w=\"10170\" w:type=\"dxa\"/>");
		strTblPr.append("<w:tblInd w:w=\"828\" w:type=\"dxa\"/>");
		strTblPr.append("<w:tblBorders>");
		strTblPr.append("<w:top w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\" />");
		strTblPr.append("<w:left w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\" />");
		strTblPr.append("<w:bottom w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\" />");
		strTblPr.append("<w:right w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\" />");
		strTblPr.append("<w:insideH w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\" />");
		strTblPr.append("<w:insideV w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\" />");
		strTblPr.append("</w:tblBorders>");
		strTblPr.append("<w:tblLook w:val=\"04A0\"/></w:tblPr>");

		TblPr tblPr = (TblPr)XmlUtils.unmarshalString(strTblPr.toString());
		tbl.setTblPr(tblPr);
		
		TblGrid tblGrid = factory.createTblGrid(); 
		tbl.setTblGrid(tblGrid); 
		
		// The table is 3 rows by 2 columns. colSize holds each column's width in dxa and is
		// indexed from 0 while the loops count from 1, hence colSize[i-1].
		int cols = 2;
		int rows = 3;
		int[] colSize = {2700,7488};
		
		ArrayList<String>colVals = new ArrayList<String>();
		colVals.add("Specific procedure(s) that the PI will perform personally");
		colVals.add("Experience with each procedure in the species described in this ACORP");
		
		// One RPr object is shared by every run in the table, so changing it later changes every
		// cell.
		RPr rpr = factory.createRPr();
		RFonts rfonts = factory.createRFonts();
		rfonts.setAscii("Arial");
		rpr.setRFonts(rfonts);
		
		for(int i=1;i <= cols; i++){
		
			TblGridCol gridCol = factory.createTblGridCol();
			gridCol.setW( BigInteger.valueOf(colSize[i-1]) );
			tblGrid.getGridCol().add(gridCol);
		}
		
		
		for(int j=1;j <= rows; j++){

			Tr tr = factory.createTr(); 
			tbl.getContent().add(tr); 

			for(int i=1;i <= cols; i++){

				Tc tc = factory.createTc(); 
				tr.getContent().add(tc);
				
				TcPr tcPr = factory.createTcPr();
				CTVerticalJc vertical = factory.createCTVerticalJc();
				
				vertical.setVal(STVerticalJc.CENTER);
				
				tcPr.setVAlign(vertical);
				tc.setTcPr(tcPr);
				TblWidth cellWidth = factory.createTblWidth();
			    tcPr.setTcW(cellWidth); 
			    cellWidth.setType("dxa");
			    // Each cell's width matches its grid column: 2700 for the first and 7488 for the
			    // second.
			    cellWidth.setW(BigInteger.valueOf(colSize[i-1]));

			    P p = factory.createP();
			    PPr ppr = factory.createPPr();
			    Jc jc = factory.createJc();
			    jc.setVal(JcEnumeration.LEFT);
			    ppr.setJc(jc);
			    p.setPPr(ppr);
			    
			    Text t = factory.createText();
				// Only row 1 gets heading text; rows 2 and 3 get a Text with no value.
				if(j==1) t.setValue(colVals.get(i-1));
				R run = factory.createR();
				run.setRPr(rpr);
				
				run.getContent().add(t);
				
				p.getContent().add(run);
				
				tc.getContent().add(p);

			}

		}

		return tbl;
		
	}
	
	/**
	 * Replace placeholder text in the section headers with a new value
	 * @param documentModel
	 * @param placeholder
	 * @param newValue
	 */
	private void replaceElementFromHeader(DocumentModel documentModel, String placeholder, String newValue){
		if(documentModel != null ) {
			List<SectionWrapper> secWrapperList = documentModel.getSections() ;
			if(secWrapperList!=null) {
				for(SectionWrapper secWrapper:secWrapperList){
					
					// Only the header that getHeader(3) returns is searched in each section.
					// Sections with no policy or no such header are skipped.
					if(secWrapper!=null && secWrapper.getHeaderFooterPolicy()!=null && secWrapper.getHeaderFooterPolicy().getHeader(3) != null) {
							
						ClassFinder text_finder = new ClassFinder(Text.class);
						new TraversalUtil(secWrapper.getHeaderFooterPolicy().getHeader(3).getContent(), text_finder);
						for (Object fld_o : text_finder.results) {
	
							if(fld_o!=null){
								Text t = (Text) fld_o;
								// Only whole Text values match, so the placeholder must sit alone
								// in one Text node; one split across runs or surrounded by other
								// text is not replaced.
								if(t.getValue().equals(placeholder)){
									// Every matching node in every section is replaced, not just
									// the first.
									t.setValue(newValue);
								}		
							}
						}
					}
				}
			}
		}
	}
}
