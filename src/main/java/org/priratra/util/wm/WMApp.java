/*
 * Renders WebMacro templates, given as inline strings or looked up by name, into an output stream
 * or a returned String. One instance is cached per encoding, plus a separate default one. Every
 * public write and evaluate method ends in writeTemplate, which fills a fresh Context from the
 * caller's map, points the instance's single FastWriter at the target stream, writes, flushes and
 * recycles the context. The evaluate methods render into a byte buffer and decode it with the same
 * encoding the writer used. Templates can call $flush() to push buffered output partway through.
 */
package org.priratra.util.wm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.priratra.hdms.util.db.DbConnector;
import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.InitException;
import org.webmacro.Log;
import org.webmacro.PropertyException;
import org.webmacro.ResourceException;
import org.webmacro.Template;
import org.webmacro.WM;
import org.webmacro.WebMacro;
import org.webmacro.engine.EvaluationExceptionHandler;
import org.webmacro.engine.StringTemplate;

public class WMApp {

	private WebMacro _wm;
	private Broker _broker;
	/**
	 * Used both to build the writer and to decode buffered output in the evaluate methods, so
	 * bytes written and read back use one charset.
	 */
	private String _encType;
	private FastWriter _fw;
	private Flusher _flusher;
	/**
	 * Cache keyed by encoding name; also the lock for both factory methods.
	 */
	private static final HashMap _instances = new HashMap(7);
	private static WMApp _singleton = null;
	private EvaluationExceptionHandler _eeh = null;

	/**
	 * Encoding precedence: the explicit argument, else the broker's TemplateEncoding setting, else
	 * the JVM's file.encoding property.
	 */
	private WMApp(String encType) throws InitException, UnsupportedEncodingException {
		_wm = new WM();
		_broker = _wm.getBroker();
		if (encType == null) {
			_encType = _broker.getSetting("TemplateEncoding");
			if (_encType == null)
				_encType = System.getProperty("file.encoding");
		} else {
			_encType = encType;
		}
		// Created once per instance and re-targeted at each render's stream by reset.
		_fw = FastWriter.getInstance(_broker, _encType);
		_flusher = new Flusher();
	}

	private WMApp() throws InitException, UnsupportedEncodingException {
		this(null);
	}

	public static WMApp getInstance()
		throws InitException, UnsupportedEncodingException {
		synchronized(_instances) {
			// _singleton is never put in _instances, so getInstance() and getInstance(null) return
			// different objects even though both use the default encoding.
			if (_singleton == null)
				_singleton = new WMApp();
		}
		return _singleton;
	}

	public static WMApp getInstance(String encType)
		throws InitException, UnsupportedEncodingException {
		WMApp app = null;
		synchronized(_instances) {
			// HashMap accepts a null key, so a null encoding is cached like any other name.
			app = (WMApp)_instances.get(encType);
			if (app == null) {
				app = new WMApp(encType);
				_instances.put(encType, app);
			}
		}
		return app;
	}

	public Log getLog() {
		return _wm.getLog("context");
	}

	public void writeStringTemplate(OutputStream os, String template_)
		throws IOException, PropertyException {

		writeStringTemplate(os, template_, null);
	}

	public void writeStringTemplate(OutputStream os, String template_, Map ctxt_)
		throws IOException, PropertyException {

		StringTemplate st = new StringTemplate(_broker, template_);
		writeTemplate(os, st, ctxt_);
	}

	public StringTemplate getStringTemplate(String template_) {

		return new StringTemplate(_broker, template_);
	}

	public void writeFileTemplate(OutputStream os, String templateName_)
		throws IOException, PropertyException, ResourceException {

		writeFileTemplate(os, templateName_, null);
	}

	public void writeFileTemplate(OutputStream os, String templateName_, Map ctxt_)
		throws IOException, PropertyException, ResourceException {

		Template t = _wm.getTemplate(templateName_);
		writeTemplate(os, t, ctxt_);
	}

	public String evaluateFileTemplate(String templateName_)
		throws IOException, PropertyException, ResourceException {

		return evaluateFileTemplate(templateName_, null);
	}

	public String evaluateFileTemplate(String templateName_, Map ctxt_)
		throws IOException, PropertyException, ResourceException {

		// Buffers the bytes, then decodes them with _encType; for example, with UTF-8 a two-byte
		// character comes back as one char.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeFileTemplate(baos, templateName_, ctxt_);
		return new String(baos.toByteArray(), _encType);
	}

	public String evaluateStringTemplate(String template_)
		throws IOException, PropertyException, ResourceException {

		return evaluateStringTemplate(template_, null);
	}

	public String evaluateStringTemplate(String template_, Map ctxt_)
		throws IOException, PropertyException, ResourceException {

		StringTemplate t = getStringTemplate(template_);
		return evaluateTemplate(t, ctxt_);
	}

	public String evaluateTemplate(Template t)
		throws IOException, PropertyException, ResourceException {

		return evaluateTemplate(t, null);
	}

	public String evaluateTemplate(Template t, Map ctxt_)
		throws IOException, PropertyException, ResourceException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeTemplate(baos, t, ctxt_);
		return new String(baos.toByteArray(), _encType);
	}

	void writeTemplate(OutputStream os, Template t, Map ctxt_)
		throws IOException, PropertyException {

		// The writer is reset before anything is written so output goes only to this call's
		// stream.
		Context c = _wm.getContext();
		_fw.reset(os);
		c.putFunction("flush", _flusher, "flush");
		if (_eeh != null)
			c.setEvaluationExceptionHandler(_eeh);
		if (ctxt_ != null) {
			// Caller values are added after the flush function is registered.
			c.putAll(ctxt_);
		}
		t.write(_fw, c);
		// Without this flush, output still held in the writer's buffer would not reach os, and the
		// evaluate methods would decode a short buffer.
		_fw.flush();
		// Recycling happens only on success; an exception from write skips it.
		c.recycle();
	}

	public void setEvaluationExceptionHandler(EvaluationExceptionHandler eeh_) {
		_eeh = eeh_;
	}

	public static String evalStringTemplate(String template_, Map ctxt_)
		throws IOException, PropertyException, ResourceException, InitException {

		return WMApp.getInstance().evaluateStringTemplate(template_, ctxt_);
	}

	public static void writeFileTemplate(File outFile, String templateName_, Map ctxt_)
		throws IOException, PropertyException, ResourceException, InitException {

		// Uses the default-encoding singleton; the finally block closes the file even when
		// rendering throws.
		FileOutputStream fos = new FileOutputStream(outFile);
		try {
			WMApp.getInstance().writeFileTemplate(fos, templateName_, ctxt_);
		} finally {
			fos.close();
		}
	}

	private void destroy() {
		// Close errors are ignored so the engine is still destroyed.
		try { _fw.close(); } catch(Exception e) { }
		if (_wm != null) {
			_wm.destroy();
			_wm = null;
		}
	}

	protected void finalize() throws Throwable {
		super.finalize();
		destroy();
	}

	// Exposed to templates as $flush() to push buffered output mid-template
	public class Flusher {
		public Object flush() throws IOException {
			_fw.flush();
			// Returns an empty string so the $flush() call itself adds nothing to the output.
			return "";
		}
	}

	public static void main(String[] args) throws Exception {
		DbConnector.getInstance("b4dxcentral");
		WMApp wma = WMApp.getInstance();
		HashMap ctx = new HashMap();
		ctx.put("there", "Joe Schmoe");
		// Renders an inline template that prints a variable, flushes partway, then prints a
		// closing line to standard output.
		wma.writeStringTemplate(System.out, "Hi $there\n$flush()\nBye bye.", ctx);
	}
}
