/*
 * Resolves a class by name through reflection and can instantiate it with its no-argument
 * constructor. Lookup first tries the name as given. If that fails, it retries with either the
 * override package or requiredType's own package as a prefix. A result not assignable to
 * requiredType is discarded. Failures are logged and return null instead of throwing.
 */
package com.altero.pugpig.util;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class PPCustomClassHelper {
	
	// Returns null when no class resolves or instantiation fails. The cast is unchecked, so
	// callers must request a matching type.
	public static <TargetClass> TargetClass instanceFromName(String className, String packageOverride, Class  requiredType) {
		TargetClass instance = null;
		
		try {
			Class theClass = classFromName(className, packageOverride, requiredType);
			if (theClass != null)
				instance = (TargetClass)theClass.newInstance();
		} 
		catch (IllegalAccessException e) { Helper.Log("IllegalAccessException in classFromName (%s): %s", className, e.getMessage()); } 
		catch (InstantiationException e) { Helper.Log("InstantiationException in classFromName (%s): %s", className, e.getMessage()); }

		return instance;
	}

	// Passing no override means a failed lookup falls back to requiredType's package, so
	// requiredType must be non-null here.
	public static <TargetClass> TargetClass instanceFromName(String className, Class  requiredType) {
		return instanceFromName(className, null, requiredType);
	}
	
	public static Class classFromName(String className, String packageOverride, Class  requiredType) {
		Class theClass = null;

		if (className != null && !className.isEmpty()) {
	        try {
				theClass = Class.forName(className);
			} 
	        catch (ClassNotFoundException e) {
	        	if (packageOverride != null) {
	        		try {
	        			theClass = Class.forName(packageOverride + "." + className);
					} catch (ClassNotFoundException overridePackageException) {
						Helper.Log("ClassNotFoundException: %s", overridePackageException.getMessage());
					} 
	        	}
	        	else {
					// For example, with requiredType in package app.widgets and className
					// "Gallery", the retry looks up "app.widgets.Gallery".
					String packageNameStripped = requiredType.getPackage().getName().replace("package ", "") + ".";
	    			// If the name already contains that prefix, retrying would repeat the same
	    			// lookup, so only the first exception is logged.
	    			if (!className.contains(packageNameStripped))
	    				try {
	    					theClass = Class.forName(packageNameStripped + className);
	    				} catch (ClassNotFoundException packageException) {
	    					Helper.Log("ClassNotFoundException: %s", packageException.getMessage());
	    				} 
	    			else
	    				Helper.Log("ClassNotFoundException in classFromName(%s): %s", className, e.getMessage());
	        	}
			}
			
			// This check applies to whichever lookup succeeded. A null requiredType skips it.
			if (theClass != null && requiredType != null && !requiredType.isAssignableFrom(theClass)) {
				Helper.Log("Unexpected class type: %s isn't a %s", theClass.getCanonicalName(), requiredType.getCanonicalName());
				theClass = null;
			}
		}
        
        return theClass;
	}
}
