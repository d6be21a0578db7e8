package ScriptEngine;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The expected duration of a script command in milliseconds; ScriptProgressor reads it at run time
 * to weigh the command's share of the script's progress.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TimeEstimation
{
    long Value();
}
