/*
 * Appends markup to one StringBuffer. Each element method writes its tag and a newline through
 * open, close or empty, and attr builds the attributes in the fixed order each method lists them;
 * nothing checks nesting. resetDoc empties the buffer so the object kept in the session can build
 * the next document.
 */
package com.prilano.phoenix.driver.vxml;

import java.io.Serializable;

/**
 * Builds one VoiceXML document as text. Every Start needs its matching End; a null attribute is
 * left out, attribute values and text are XML-escaped.
 */
public class VXML implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Final, so resetDoc empties the buffer rather than replacing it; getBuffer hands out this
	 * live buffer, so appends made through it land in the document.
	 */
	private final StringBuffer buffer = new StringBuffer();

	public StringBuffer getBuffer() {
		return buffer;
	}

	/**
	 * empties the document so the object can build the next one
	 */
	public void resetDoc() {
		buffer.setLength(0);
	}

	@Override
	public String toString() {
		return buffer.toString();
	}

	public void Header() {
		Header("1.0", "ISO-8859-1");
	}

	public void Header(String version, String encoding) {
		buffer.append("<?xml").append(attr("version", version)).append(attr("encoding", encoding)).append("?>\n");
	}

	public void VxmlStart(String application, String version, String xmlLang) {
		// The namespace is always written; silentExit passes a null application and language, so
		// only the version attribute appears.
		buffer.append("<vxml xmlns=\"http://www.w3.org/2001/vxml\"").append(attr("version", version))
				.append(attr("application", application)).append(attr("xml:lang", xmlLang)).append(">\n");
	}

	public void VxmlEnd() {
		close("vxml");
	}

	public void Meta(String name, String content) {
		empty("meta", attr("name", name) + attr("content", content));
	}

	public void Property(String name, String value) {
		empty("property", attr("name", name) + attr("value", value));
	}

	/**
	 * value is written as an ECMAScript string literal
	 */
	public void Var(String name, String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: it's becomes 'it\'s'. A null value throws from replace.
		empty("var", attr("name", name) + attr("expr", "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"));
	}

	/**
	 * expr is written as given
	 */
	public void Assign(String name, String expr) {
		empty("assign", attr("name", name) + attr("expr", expr));
	}

	public void FormStart(String id) {
		open("form", attr("id", id));
	}

	public void FormEnd() {
		close("form");
	}

	public void BlockStart() {
		BlockStart(null);
	}

	public void BlockStart(String name) {
		open("block", attr("name", name));
	}

	public void BlockEnd() {
		close("block");
	}

	public void CatchStart(String event) {
		open("catch", attr("event", event));
	}

	public void CatchEnd() {
		close("catch");
	}

	public void ErrorStart() {
		open("error", "");
	}

	public void ErrorEnd() {
		close("error");
	}

	public void Text(String text) {
		buffer.append(escape(text)).append('\n');
	}

	public void Value(String expr) {
		empty("value", attr("expr", expr));
	}

	public void Submit(String next, String expr, String namelist) {
		// The six trailing attributes stay null and are left out: ("/phoenix/callend", null, "term
		// doc_history") gives <submit next="/phoenix/callend" namelist="term doc_history"/>.
		Submit(next, expr, namelist, null, null, null, null, null, null);
	}

	public void Submit(String next, String expr, String namelist, String method, String enctype, String fetchaudio,
			String fetchtimeout, String maxage, String maxstale) {
		empty("submit", attr("next", next) + attr("expr", expr) + attr("namelist", namelist) + attr("method", method)
				+ attr("enctype", enctype) + attr("fetchaudio", fetchaudio) + attr("fetchtimeout", fetchtimeout)
				+ attr("maxage", maxage) + attr("maxstale", maxstale));
	}

	public void Exit() {
		empty("exit", "");
	}

	public void Disconnect() {
		empty("disconnect", "");
	}

	private void open(String tag, String attrs) {
		buffer.append('<').append(tag).append(attrs).append(">\n");
	}

	private void close(String tag) {
		buffer.append("</").append(tag).append(">\n");
	}

	private void empty(String tag, String attrs) {
		buffer.append('<').append(tag).append(attrs).append("/>\n");
	}

	private static String attr(String name, String value) {
		// Only null is left out; an empty string still gives name="".
		if (value == null) return "";
		return " " + name + "=\"" + escape(value) + "\"";
	}

	private static String escape(String s) {
		if (s == null) return "";
		// The & is replaced first, since replacing it later would turn the &lt; made for < into
		// &amp;lt;. Attributes are always double-quoted, so single quotes stay as they are.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
