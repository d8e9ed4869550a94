// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: the variables,
// functions and tools one template evaluation sees.
package org.webmacro;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.webmacro.engine.DefaultEvaluationExceptionHandler;
import org.webmacro.engine.EvaluationExceptionHandler;

public class Context {
    private final Broker _broker;
    private final HashMap _vars = new HashMap();
    private final HashMap _functions = new HashMap();
    /** tool name -> {ContextTool, the object its init returned} */
    private final HashMap _tools = new HashMap();
    private EvaluationExceptionHandler _eeh = new DefaultEvaluationExceptionHandler();

    Context(Broker broker) {
        _broker = broker;
    }

    public Object put(Object name, Object value) {
        return _vars.put(name, value);
    }

    /**
     * A variable, else the tool configured as ContextTools.NAME (created on first use in this
     * context), else null.
     */
    public Object get(Object name) {
        if (_vars.containsKey(name))
            return _vars.get(name);
        Object[] tool = (Object[]) _tools.get(name);
        if (tool == null) {
            String cls = _broker.getSetting("ContextTools." + name);
            if (cls == null)
                return null;
            try {
                ContextTool ct = (ContextTool) Class.forName(cls, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
                tool = new Object[] {ct, ct.init(this)};
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create context tool " + name + " (" + cls + "): " + e, e);
            }
            _tools.put(name, tool);
        }
        return tool[1];
    }

    public void putAll(Map m) {
        _vars.putAll(m);
    }

    /** $name(args) calls target.methodName(args). */
    public void putFunction(String name, Object target, String methodName) {
        _functions.put(name, new Object[] {target, methodName});
    }

    /** For the engine: {target, methodName} of a function, or null. */
    public Object[] getFunction(String name) {
        return (Object[]) _functions.get(name);
    }

    public void setEvaluationExceptionHandler(EvaluationExceptionHandler eeh) {
        _eeh = eeh;
    }

    /** For the engine and directives. */
    public EvaluationExceptionHandler getEvaluationExceptionHandler() {
        return _eeh;
    }

    /** For the engine and directives. */
    public Broker getBroker() {
        return _broker;
    }

    public Log getLog(String name) {
        return _broker.getLog(name);
    }

    /** Destroys the tools created in this context and forgets all variables and functions. */
    public void recycle() {
        for (Iterator it = _tools.values().iterator(); it.hasNext(); ) {
            Object[] tool = (Object[]) it.next();
            ((ContextTool) tool[0]).destroy(tool[1]);
        }
        _tools.clear();
        _vars.clear();
        _functions.clear();
    }
}
