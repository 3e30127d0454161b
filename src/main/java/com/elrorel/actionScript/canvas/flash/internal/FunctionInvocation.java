/*
 * One Flash call queued before the movie loaded: a function name and its argument array, kept as
 * given without copying.
 */
package com.elrorel.actionScript.canvas.flash.internal;

public class FunctionInvocation {

    private final String functionName;
    private final Object[] args;

    public FunctionInvocation(String functionName, Object... args) {
        this.functionName = functionName;
        this.args = args;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object[] getArgs() {
        return args;
    }

}
