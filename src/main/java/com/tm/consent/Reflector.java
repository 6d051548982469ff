/*
 * Wraps a target object and a class so methods can be called by name through reflection.
 * findMethod looks up a method declared on the class and remembers each name whose lookup failed,
 * so later lookups of that name return null without reflecting again. invoke builds on findMethod
 * for calls with no arguments: it makes the method accessible, calls it and reports any exception
 * to NetPerformMonitor.
 */
package com.tm.consent;

import com.tm.monitoring.NetPerformMonitor;

import java.lang.reflect.Method;
import java.util.HashSet;

public class Reflector {

    private final String tag = "NP.Reflection";
    /**
     * Names whose lookup threw NoSuchMethodException. The set is keyed by name alone, so after a
     * miss for one parameter list, every other parameter list with that name also returns null.
     */
    private final HashSet<String> missingMethods = new HashSet<>();

    private Object m_methodObject;
    private Class m_methodClass;

    public Reflector(Object _methodObject, Class _methodClass) {
        m_methodObject = _methodObject;
        m_methodClass = _methodClass;
    }

    public Object getTarget() {
        return m_methodObject;
    }

    /**
     * getDeclaredMethod finds only methods declared on m_methodClass itself, not inherited ones,
     * and returns null when the lookup fails.
     */
    public Method findMethod(String methodName, Class... param) {
        Method ret = null;

        if (!missingMethods.contains(methodName)) {
            try {
                ret = m_methodClass.getDeclaredMethod(methodName, param);
                Logger.log(tag, "method >>" + methodName + "<< available");
            } catch (NoSuchMethodException e) {

                missingMethods.add(methodName);
                Logger.log(tag, "getMethod() failed with method name: " + methodName);
                Logger.log(tag, e.toString());
            }
        } else {
            Logger.log(tag, "HashSet for NoSuchMethodException contains method name: " + methodName);
        }
        return ret;
    }

    /**
     * The receiver is the methodObject argument, not the target stored in this instance.
     */
    public Object invoke(String methodName, Object methodObject) {
        return invokeWithParams(methodName, new Class[0], methodObject);
    }

    private Object invokeWithParams(String methodName, Class[] param, Object methodObject) {
        try {
            Method method = findMethod(methodName, param);
            if (method != null) {
                // Needed so private or otherwise inaccessible methods can still be called.
                method.setAccessible(true);
                return method.invoke(methodObject);
            }

        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        // Reached when the method is missing or the call threw. Callers get a new Object rather
        // than null, so a null result means the method itself returned null, which is the case for
        // a void method.
        return new Object();
    }
}
