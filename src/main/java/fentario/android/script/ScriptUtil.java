package fentario.android.script;

import java.io.IOException;
import java.io.StringReader;

import fentario.android.common.ParseException;

public class ScriptUtil {
	public static final String EMPTY_STR = "";
	/**
	 * Reads up to the first unescaped quote, with the opening quote already consumed. Only \" and
	 * \\ are unescaped; other backslash pairs are kept whole. For example, a\"b\n" gives a"b\n. End
	 * of stream throws IOException.
	 */
	public final static String readQuotedString(StringReader br) throws IOException, ParseException{
		StringBuffer buf = new StringBuffer();
		boolean _go = true;
		boolean _esc = false;
		do{
			int _tag = br.read();
			if(-1 == _tag){
				throw new IOException();
			}
			if(_esc){
				_esc = false;
				if('"' != _tag && '\\' != _tag){
					buf.append('\\');
				}
				buf.append((char)_tag);
			}
			else if('\\' == _tag){
				_esc = true;
			}
			else if('"' == _tag){
				_go = false;
			}
			else{
				buf.append((char)_tag);
			}
		}while(_go);
		return buf.toString();
	}

	/**
	 * Escapes quotes and backslashes and adds no surrounding quotes. It is the counterpart of
	 * readQuotedString.
	 */
	public final static String toQuotedString(final String org){
		StringBuffer _rs = new StringBuffer();
		for(int i = 0; i < org.length(); ++i){
			if('"' == org.charAt(i) || '\\' == org.charAt(i)){
				_rs.append('\\');
			}
			_rs.append(org.charAt(i));
		}
		return _rs.toString();
	}
}
