/*
 * Runs a subclass's run() body and turns any throwable it raises into an SKSJException passed to
 * SKSJCore.setLastError, returning the constructor's default value instead of rethrowing. The
 * logging overloads wrap that same call with an info line before ("-> name") and after ("<-
 * name"). A caller gets a value either way and must check the last error to tell a failure from a
 * genuine default result.
 */
package com.taltavia.isd.sksj.core;

import cft.isd.sksj.core.SKSJCore;

import com.taltavia.isd.sks.security.OperationCanceledException;
import com.taltavia.isd.sks.wrapper.EngineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class Executor<T> {
    final private static Logger logger = LoggerFactory.getLogger(Executor.class);

    private T defValue;

    public Executor() {
        defValue = null;
    }

    public Executor(T defValue) {
        this.defValue = defValue;
    }

    public abstract T run() throws Throwable;

    /**
     * Catch order matters: the cancellation types are caught before the general SKSJException
     * catch. For any other throwable whose cause is an SKSJException, that cause is recorded
     * instead of a wrapper.
     */
    public final T execute() {
        try {
            return run();
        } catch (UnsatisfiedLinkError ex) {
            SKSJCore.setLastError(new SKSJException.IncorrectSetupException(ex));
        } catch (OperationCanceledException | EngineException.OperationCanceledException e) {
            SKSJCore.setLastError(new SKSJException.OperationCancelledException());
        } catch (SKSJException ex) {
            SKSJCore.setLastError(ex);
        } catch (Throwable ex) {
            if (ex.getCause() instanceof SKSJException) {
                SKSJCore.setLastError((SKSJException)ex.getCause());
            }
            else {
                SKSJCore.setLastError(new SKSJException.UnexpectedErrorException(ex));
            }
        }
        return defValue;
    }

    private final static String pre_girdle = "-> ";
    private final static String after_girdle = "<- ";

    /**
     * A null Option means no parameter section is logged; an Option holding a null value still
     * logs " (null)".
     */
    private static class Option { public String value; public Option(String value){ this.value = value; } }

    public final T execute(String girdle, String params, boolean printResult) {
        return this.execute(pre_girdle + girdle, after_girdle + girdle, new Option(params), printResult);
    }

    public final T execute(String girdle, String params) {
        return this.execute(pre_girdle + girdle, after_girdle + girdle, new Option(params), false);
    }

    public final T execute(String girdle, boolean printResult) {
        return this.execute(pre_girdle + girdle, after_girdle + girdle, null, printResult);
    }

    public final T execute(String girdle) {
        return this.execute(pre_girdle + girdle, after_girdle + girdle, null, false);
    }

    /**
     * For execute("sign", "a=1", true) the log reads "-> sign (a=1)" and then "<- sign = " plus
     * the result, which is the default value if run() failed.
     */
    public final T execute(String pre_girdle, String after_girdle, Option paramsOption, boolean printResult) {
        this.logInfoMessage(pre_girdle + (paramsOption == null ? "" : " (" + paramsOption.value +")"));
        T result = this.execute();
        this.logInfoMessage(after_girdle + (printResult ? " = " + result : ""));
        return result;
    }
    /**
     * Null or empty messages are skipped, and any throwable thrown while logging is swallowed so
     * logging cannot change the result.
     */
    private void logInfoMessage(String msg)
    {
        try{
            if (msg != null && msg.length() > 0) {
                if (logger.isInfoEnabled()) {
                    logger.info(msg);
                }
            }
        } catch (Throwable e) {
        }
    }

}
