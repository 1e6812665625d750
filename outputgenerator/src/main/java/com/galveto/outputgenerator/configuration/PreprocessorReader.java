/*
 * Builds, once per process, a table of preprocessor definitions from the classpath resource
 * /preprocessors.xml and then from /client/preprocessors.xml, with both files read into the same
 * maps. Digester calls the add methods as each matching element closes, so inner elements report
 * before their parent: value entries first, then their parameter, then the enclosing user block,
 * then the preprocessor. The pending fields systemdefs, userdefsvalues and userParameterContainer
 * collect those inner results, and the parent's call empties them, which is why that call order
 * matters. Named user blocks are kept in containers, so a later block in either file can pull
 * their parameters in by refid.
 */
package com.galveto.outputgenerator.configuration;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.ParameterType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.preprocessor.Parameter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Reads preprocessors.xml configuration files
 */
public class PreprocessorReader {
	private static Logger logger = Logger.getLogger(PreprocessorReader.class);
	
	/**
	 * Keyed by the name attribute; a later definition with the same name, such as one in the
	 * client file, replaces the earlier one.
	 */
	private Map<String, Preprocessor> preprocessors = new HashMap<String, Preprocessor>();
	
	private final static String FILENAME = "/preprocessors.xml";
	private static PreprocessorReader _instance = null;
	
	/**
	 * System parameters of the preprocessor element now being read; addPreprocessor hands them on
	 * and then resets this to null.
	 */
	private Map<String, String> systemdefs;
	/**
	 * Value entries of the user parameter now being read; addUserParameter consumes them and
	 * resets this to null.
	 */
	private List<UserParameterValue> userdefsvalues;
	/**
	 * User parameters of the preprocessor now being read; addUserParameter and addUserReference
	 * fill it, and addPreprocessor consumes it and resets it.
	 */
	private UserParameterContainer userParameterContainer;
	/**
	 * User blocks registered by their id attribute and kept across both files, so a refid may
	 * point to a block read earlier, even one in the system file.
	 */
	private Map<String, UserParameterContainer> containers = new HashMap<String, UserParameterContainer>();
	
	/**
	 * Static Singleton method
	 * @throws SystemException 
	 */
	public static PreprocessorReader getInstance() throws SystemException {
		// The first call parses both files. If that throws, _instance stays null, so the next call
		// parses again.
		if ( _instance == null ) {
			_instance = new PreprocessorReader();
		}
		return _instance;
	}
	
	/**
	 * Private constructor
	 * @throws SystemException
	 */
	private PreprocessorReader() throws SystemException {
		try {
			Digester digester = retrieveDigester();
			logger.debug("Reading system configuration "+FILENAME);
			// The system file is required: an IOException or a SAXException from it becomes a
			// SystemException.
			digester.parse(getClass().getResourceAsStream(FILENAME));
			
			try {
				// A fresh Digester with this same reader on its stack, so the client file adds to,
				// or replaces, entries from the system file.
				digester = retrieveDigester();
				logger.debug("Reading client configuration "+FILENAME.replaceFirst("/", "/client/"));
				// Only an IOException from the client file is ignored; a SAXException still
				// reaches the outer catch and fails construction.
				digester.parse(getClass().getResourceAsStream(FILENAME.replaceFirst("/", "/client/")));
			}
			catch (IOException e) {
				//Do nothing
			}
		}
		catch (IOException e) {
			throw new SystemException("["+FILENAME+"] Configuration Error : "+e.getMessage(), null);
		}
		catch ( SAXException e) {
			throw new SystemException("["+FILENAME+"] Configuration Error : "+e.getMessage(), new byte[0]);
		}
	}
	
	/**
	 * Digester definition 
	 */
	private Digester retrieveDigester() {
		// Configure the digester
		Digester digester = new Digester();
		// This reader is the root object, so every call rule below invokes its add methods.
		digester.push(this);
		// Each call rule fires when its element ends, after all nested elements, so the pending
		// state built from the children is ready when the parent's method runs.
		digester.addCallMethod("preprocessors/preprocessor", "addPreprocessor", 2, new String[] {"java.lang.String", "java.lang.String"});
		digester.addCallParam("preprocessors/preprocessor", 0, "name");
		digester.addCallParam("preprocessors/preprocessor", 1, "class");
		digester.addCallMethod("preprocessors/preprocessor/parameters/system/parameter", "addSystemParameter", 2, new String[] {"java.lang.String", "java.lang.String"});
		digester.addCallParam("preprocessors/preprocessor/parameters/system/parameter", 0, "name");
		digester.addCallParam("preprocessors/preprocessor/parameters/system/parameter", 1, "value");
		digester.addCallMethod("preprocessors/preprocessor/parameters/user", "addUserReference", 2, new String[] {"java.lang.String", "java.lang.String"});
		digester.addCallParam("preprocessors/preprocessor/parameters/user", 0, "id");
		digester.addCallParam("preprocessors/preprocessor/parameters/user", 1, "refid");
		// The seven attributes are passed in the order listed; the value attribute is kept only
		// for a parameter without value children (see UserParameter).
		digester.addCallMethod("preprocessors/preprocessor/parameters/user/parameter", "addUserParameter", 7, new String[] {"java.lang.String", "java.lang.String", "java.lang.Boolean", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"});
		digester.addCallParam("preprocessors/preprocessor/parameters/user/parameter", 0, "name");
		digester.addCallParam("preprocessors/preprocessor/parameters/user/parameter", 1, "label");
		digester.addCallParam("preprocessors/preprocessor/parameters/user/parameter", 2, "mandatory");
		digester.addCallParam("preprocessors/preprocessor/parameters/user/parameter", 3, "type");
		digester.addCallParam("preprocessors/preprocessor/parameters/user/parameter", 4, "format");
		digester.addCallParam("preprocessors/preprocessor/parameters/user/parameter", 5, "tooltip");
		digester.addCallParam("preprocessors/preprocessor/parameters/user/parameter", 6, "value");
		digester.addCallMethod("preprocessors/preprocessor/parameters/user/parameter/value", "addUserParameterValues", 3, new String[] {"java.lang.String", "java.lang.Boolean", "java.lang.String"});
		digester.addCallParam("preprocessors/preprocessor/parameters/user/parameter/value", 0, "name");
		digester.addCallParam("preprocessors/preprocessor/parameters/user/parameter/value", 1, "_default");
		// No attribute name is given, so the element's body text becomes the third argument, the
		// value's label.
		digester.addCallParam("preprocessors/preprocessor/parameters/user/parameter/value", 2);
		return digester;
	}
	
	/**
	 * Gets non-chained preprocessors
	 */
	public Map<String, Preprocessor> getProcessors() {
		// Returns the map itself, so any change a caller makes is seen by every user of the
		// singleton.
		return preprocessors;
	}
	
	/**
	 * Returns a Preprocessor by its name
	 */
	public Preprocessor getPreprocessor(String name) {
		// Gives null for an unknown name, including a preprocessor left out because its class
		// could not be loaded.
		return preprocessors.get(name);
	}
	
	/**
	 * Called when a preprocessor element ends, after its system and user children have filled the
	 * pending fields.
	 */
	public void addPreprocessor(String name, String _class) throws ClassNotFoundException {
		try {
			// If the class cannot be loaded, the error is logged and the name is not put in the
			// map.
			preprocessors.put(name, new Preprocessor(name, _class, systemdefs, userParameterContainer));
		}
		catch (ClassNotFoundException e) {
			logger.error("Unable to find class ["+_class+"]. Please check your "+FILENAME+" configuration.");
		}
		// Reset even after a failure, so the next preprocessor element does not inherit this one's
		// parameters.
		systemdefs = null;
		userParameterContainer = null;
	}
	
	public void addSystemParameter(String name, String value) {
		if ( systemdefs == null ) {
			systemdefs = new HashMap<String, String>();
		}
		systemdefs.put(name, value);
	}
	
	/**
	 * Called once per value element, before the enclosing parameter's addUserParameter, which
	 * takes the whole list.
	 */
	public void addUserParameterValues(String name, Boolean _default, String label) {
		if ( userdefsvalues == null ) {
			userdefsvalues = new ArrayList<UserParameterValue>();
		}
		userdefsvalues.add(new UserParameterValue(name, _default.booleanValue(), label));
	}
		
	/**
	 * Called when a user element ends; by then its own parameters are already in
	 * userParameterContainer.
	 */
	public void addUserReference(String id, String refId) {
		if ( id != null && refId != null ) {
			logger.warn("Invalid "+FILENAME+" file, only id or refid can be used. Please review configuration.");
		}
		// With a known refid, the referenced block's parameters are used. They are adopted
		// directly when this preprocessor has none yet, and otherwise appended after its own. In
		// either case this block is not registered under its id.
		if ( refId != null ) {
			if ( containers.containsKey(refId) ) {
				UserParameterContainer upc = containers.get(refId);
				if ( upc != null ) {
					if ( userParameterContainer == null ) {
						userParameterContainer = upc;
					}
					else {
						// Appends through getUserdefs, which returns the container's own list, so
						// this changes the pending container in place.
						userParameterContainer.getUserdefs().addAll(upc.getUserdefs());
					}
				}
				return;
			}
			else {
				// An unknown refid is only logged; the block then falls through and is registered
				// like a block without a refid.
				logger.warn("Invalid "+FILENAME+" file, refid ["+refId+"] is referencing an id that is not defined.");
			}
		}
		// Registers the pending parameters under id, which may be null; a block that has no
		// parameters of its own is not registered.
		if ( userParameterContainer != null ) {
			userParameterContainer.setId(id);
			userParameterContainer.setRefId(refId);
			containers.put(id, userParameterContainer);
		}
	}

	/**
	 * Called when a parameter element ends, after any value children have filled userdefsvalues.
	 */
	public void addUserParameter(String name, String label, Boolean mandatory, String type, String format, String tooltip, String value) {		
		// This is null when the parameter has no value children, so its value attribute is kept.
		List<UserParameterValue> clone = null;
		if ( userdefsvalues != null ) {
			// The copy is taken before the clear, so it keeps the entries; the pending list is
			// then dropped so the next parameter starts with none.
			clone = new ArrayList<UserParameterValue>(userdefsvalues);
			userdefsvalues.clear();
			userdefsvalues=null;
		}
		
		if ( userParameterContainer == null ) {
			// The first parameter of a preprocessor starts its container.
			userParameterContainer = new UserParameterContainer();
		}

		userParameterContainer.addUserDef(new UserParameter(name, label, mandatory, type, format, tooltip, value, clone));
	}
	
	/**
	 * Preprocessor object instance
	 */
	public static class Preprocessor {
		/**
		 * The fields are set once by the constructor; there are no setters.
		 */
		private String name;
		private String classname;
		private Class<?> _class;
		private Map<String, String> systemdefs = new HashMap<String, String>();
		private UserParameterContainer userdefs;
		
		public Preprocessor(String name, String _class, Map<String, String> systemdefs, UserParameterContainer userdefs) throws ClassNotFoundException {
			this.name = name;
			this.classname = _class;
			// The class is loaded here, so a class that is not found throws ClassNotFoundException
			// and no object is made.
			this._class = Class.forName(_class);
			// A null map leaves the empty default, so getSystemdefs never returns null; the
			// container below may stay null.
			if ( systemdefs != null ) {
				this.systemdefs = systemdefs;
			}
			this.userdefs = userdefs;
		}

		public String getName() {
			return name;
		}

		public Class<?> get_class() {
			return _class;
		}

		public Map<String, String> getSystemdefs() {
			return systemdefs;
		}	
		
		public UserParameterContainer getUserParameterContainer() {
			return userdefs;
		}

		public List<UserParameter> getUserdefs() {
			// Without a container this returns a new empty list, so anything added to it is not
			// stored.
			if ( userdefs != null ) {
				return userdefs.getUserdefs();
			}
			return new ArrayList<UserParameter>();
		}

		public String getClassname() {
			return classname;
		}
	}
	
	/**
	 * Chained Preprocessor object instance
	 */
	public static class ConfiguredPreprocessor extends Preprocessor {
		/**
		 * The flag and the list come only from the constructor; this reader's own code never
		 * builds this subclass.
		 */
		private Boolean chained = false;
		private List<Parameter> parameters = null;
		
		public ConfiguredPreprocessor(String name, String _class, Map<String, String> systemdefs, UserParameterContainer userdefs, Boolean chained, List<Parameter> parameters) 
			throws ClassNotFoundException 
		{
			super(name, _class, systemdefs, userdefs);
			this.chained = chained;
			this.parameters = parameters;
		}

		public Boolean isChained() {
			return chained;
		}

		public List<Parameter> getParameters() {
			return parameters;
		}
	}
	
	
	public class UserParameterContainer
	{
		private String id;
		private String refId;
		/**
		 * getUserdefs returns this list itself, and addUserReference appends to it through that
		 * getter.
		 */
		private List<UserParameter> userdefs = new ArrayList<UserParameter>();
		
		public UserParameterContainer() {
		}
		
		public UserParameterContainer(String id, String refId) {
			this.id = id;
			this.refId = refId;
		}
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getRefId() {
			return refId;
		}
		public void setRefId(String refId) {
			this.refId = refId;
		}
		public List<UserParameter> getUserdefs() {
			return userdefs;
		}
		public void setUserdefs(List<UserParameter> userdefs) {
			this.userdefs = userdefs;
		}
		
		public void addUserDef(UserParameter userdef) {
			userdefs.add(userdef);
		}
		@Override
		public String toString() {
			return "UserParameterContainer [id=" + id + ", refId=" + refId
					+ ", userdefs=" + userdefs + "]";
		}
	}
	/**
	 * UserDefs are the user definable parameters for a given preprocessor.
	 */
	public class UserParameter implements Cloneable {
		private String name;
		private String label;
		private boolean mandatory;
		private ParameterType type;
		private String format;
		private String tooltip;
		/**
		 * Starts empty so that the constructor can append one name per configured value.
		 */
		private String configuredValues="";
		/**
		 * Set only through setSelectedValues; null reads as an empty string.
		 */
		private String selectedValues;
		private List<UserParameterValue> upConfiguredValues;
		private List<UserParameterValue> upSelectedValues;
		
		private static final String LIST = "list";
		private static final String CHOICE = "choice";
		private static final String STRING = "string";
		private static final String DATE = "date";
		private static final String INTEGER = "integer";
		private static final String INDEX_LIST = "index-list";
		private static final String INDEX_CHOICE = "index-choice";
		
		public UserParameter(String name, String label, boolean mandatory, String type, String format, String tooltip, 
				String value, List<UserParameterValue> upConfiguredValues) {
			this.name = name;
			this.label = label;
			this.mandatory = mandatory;
			this.type = getType(type);
			// Only DATE formats are checked: SimpleDateFormat must accept the pattern, otherwise
			// (or without a format) the fallback is used.
			if ( this.type == ParameterType.DATE ) {
				try {
					// The formatter is built only to test the pattern and is then discarded.
					new SimpleDateFormat(format);
					this.format = format;
				} catch (IllegalArgumentException | NullPointerException e) {
					logger.error("Invalid format attribute "+format+" for property "+name+" defaulting to yyyy-MM-dd. Please read SimpleDateFormat Java documentation.");
					this.format = "yyyy-MM-dd";
				}
			}
			else {
				// For types other than DATE the format is not checked and may be null; getFormat
				// then gives an empty string.
				this.format = format;
			}
			this.tooltip = tooltip;
			
			// The value attribute is kept only when no list is passed, which addUserParameter does
			// for a parameter without value children. Each name is followed by a space, so names a
			// and b give "a b ".
			if ( upConfiguredValues != null ) {
				for (PreprocessorReader.UserParameterValue upv : upConfiguredValues){
					this.configuredValues += upv.getName()+" ";
				}
			}
			else {
				this.configuredValues = value;
			}
			
			// Kept as given, and it may be null; only the string form above is derived from it.
			this.upConfiguredValues = upConfiguredValues;
		}
		
		/**
		 * Matching ignores case: "DATE" gives DATE. A null or unrecognised type such as "text"
		 * gives INDEX_LIST, the same as "index-list".
		 */
		private ParameterType getType(String sType) {
			if ( sType == null ) {
				return ParameterType.INDEX_LIST;
			}
			else if ( sType.equalsIgnoreCase(LIST) ) {
				return ParameterType.LIST;
			}
			else if ( sType.equalsIgnoreCase(CHOICE) ) {
				return ParameterType.CHOICE;
			}
			else if ( sType.equalsIgnoreCase(STRING) ) {
				return ParameterType._STRING;
			}
			else if ( sType.equalsIgnoreCase(DATE) ) {
				return ParameterType.DATE;
			}
			else if ( sType.equalsIgnoreCase(INTEGER) ) {
				return ParameterType.INTEGER;
			}
			else if ( sType.equalsIgnoreCase(INDEX_LIST) ) {
				return ParameterType.INDEX_LIST;
			}
			else if ( sType.equalsIgnoreCase(INDEX_CHOICE) ) {
				return ParameterType.INDEX_CHOICE;
			}
			return ParameterType.INDEX_LIST;
		}

		public String getName() {
			// A null field reads as an empty string, here and in the other text getters of this
			// class.
			if (name == null) {
				return "";
			}
			return name;
		}

		public boolean isMandatory() {
			return mandatory;
		}

		public String getLabel() {
			if (label == null) {
				return "";
			}
			return label;
		}

		public ParameterType getType() {
			return type;
		}

		public String getFormat() {
			if (format == null) {
				return "";
			}
			return format;
		}

		public String getTooltip() {
			if (tooltip == null) {
				return "";
			}
			return tooltip;
		}

		public String getConfiguredValues() {
			if ( configuredValues == null ) {
				return "";
			}
			return configuredValues;
		}

		public void setConfiguredValues(String configuredValues) {
			this.configuredValues = configuredValues;
		}
		
		public List<UserParameterValue> getUpConfiguredValues() {
			return upConfiguredValues;
		}

		public void setUpConfiguredValues(
				List<UserParameterValue> upConfiguredValues) {
			this.upConfiguredValues = upConfiguredValues;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("UserParameter");
			sb.append("{name='").append(name).append('\'');
			sb.append(", label='").append(label).append('\'');
			sb.append(", mandatory=").append(mandatory);
			sb.append(", type='").append(type).append('\'');
			sb.append(", format='").append(format).append('\'');
			sb.append(", tooltip='").append(tooltip).append('\'');
			sb.append(", configuredValues='").append(configuredValues).append('\'');
			// The two value lists are left out of this text.
			sb.append(", selectedValues='").append(selectedValues).append('\'');
			sb.append('}');
			return sb.toString();
		}

		public String getSelectedValues() {
			if ( selectedValues == null ) {
				return "";
			}
			return selectedValues;
		}

		public void setSelectedValues(String selectedValues) {
			this.selectedValues = selectedValues;
		}
		
		public List<UserParameterValue> getUpSelectedValues() {
			return upSelectedValues;
		}

		public void setUpSelectedValues(List<UserParameterValue> upSelectedValues) {
			this.upSelectedValues = upSelectedValues;
		}
		
		/**
		 * A copy for one job, so the values selected on it are not seen by other jobs.
		 */
		public UserParameter copy() {
			try {
				// Object.clone gives a shallow copy. Replacing a field through a setter on the
				// copy leaves the original unchanged, but both share the same value lists until
				// one is replaced.
				return (UserParameter) clone();
			}
			catch (CloneNotSupportedException e) {
				// Not reached in practice, because the class implements Cloneable; the wrap is
				// there only because clone declares the checked exception.
				throw new IllegalStateException(e);
			}
		}
	}
	
	public static class UserParameterValue {
		private String name;
		private boolean _default;
		private String label;
		
		/**
		 * @param name
		 * @param _default
		 * @param label
		 */
		public UserParameterValue(String name, boolean _default, String label) {
			this.name = name;
			this.label = label;
			// The flag is unboxed by the caller, addUserParameterValues, before it reaches this
			// constructor.
			this._default = _default;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			if ( name == null ) {
				return "";
			}
			return name;
		}

		/**
		 * @return the label
		 */
		public String getLabel() {
			if ( label == null ) {
				return "";
			}
			return label;
		}
		
		/**
		 * @return if this parameter is default
		 */
		public boolean get_Default() {
			return _default;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("UserParameterValue [label=");
			builder.append(label);
			builder.append(", name=");
			builder.append(name);
			builder.append(", isDefault=");
			builder.append(_default);
			builder.append("]");
			return builder.toString();
		}

	}
}
