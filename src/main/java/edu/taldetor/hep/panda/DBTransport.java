/*
 * Serializable carrier for a named method call, its arguments and, once set, its result.
 */
package edu.taldetor.hep.panda;

import java.io.Serializable;

public class DBTransport implements Serializable {
	private static final long serialVersionUID = -8206020859172005815L;

	public String methodName = null;
	public Object[] arguments = null;
	public Object result = null;
	
	public DBTransport(String methodName, Object[] arguments){
		this.methodName = methodName;
		this.arguments = arguments;
	}
	
	@Override
	public String toString() {
		// Produces text such as name(a,b,) => result, or an empty string when methodName is null.
		// Each argument must be non-null because toString is called on it.
		String text = "";
		if (this.methodName != null) {
			text += new String("") + this.methodName + "(";
			if (this.arguments != null) {
				for (int i = 0; i < this.arguments.length; i++) {
					text += new String("") + arguments[i].toString() + ",";
				}
				if (text.length() > 0)
					text = text.substring(0, text.length());
			}
			text += new String("") + ")";
			
			if(this.result != null){
				text += new String("") + " => " + result;
			}
		}
		return text;
	}
}
