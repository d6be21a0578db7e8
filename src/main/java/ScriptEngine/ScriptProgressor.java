package ScriptEngine;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Progress of one script run, weighed by the commands' @TimeEstimation values. The expected work
 * is the sum of the estimates of the commands the script text calls, each overload picked by its
 * number of arguments. Every command the script runs is one step: a finished step counts its whole
 * estimate, the open one the share its percent gives. The text tells neither loop counts nor
 * branches, so the total grows when more is done than expected, and the progress never goes back
 * and stays below 100 until FinishCalculation. The script thread and pool threads call in, so the
 * methods are synchronized.
 */
public class ScriptProgressor
{
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final Class<?> __CommandClass;
    /** Estimate of each public command, by name and method descriptor. */
    private final Map<String, Long> __Estimations = new HashMap<>();
    private final LongConsumer __Listener;
    private long __ExpectedTotal;
    private long __Done;
    private boolean __StepOpen;
    private long __StepEstimation;
    private int __StepPercent;
    private long __StepStart;
    private long __LastElapsed;
    private long __Progress;
    private boolean __Finished;

    /**
     * The listener, if not null, is told the total progress whenever it may have changed.
     */
    public ScriptProgressor(Class<?> commandClass, String scriptText, LongConsumer listener)
    {
        __CommandClass = commandClass;
        __Listener = listener;
        Map<String, Map<Integer, Long>> byArgumentCount = new HashMap<>();
        for (Method m : commandClass.getDeclaredMethods())
        {
            TimeEstimation estimation = m.getAnnotation(TimeEstimation.class);
            if (estimation == null || !Modifier.isPublic(m.getModifiers()))
                continue;
            __Estimations.put(Key(m.getName(), MethodType.methodType(m.getReturnType(), m.getParameterTypes())), estimation.Value());
            byArgumentCount.computeIfAbsent(m.getName(), k -> new HashMap<>()).merge(m.getParameterCount(), estimation.Value(), Math::max);
        }
        // A call is a name followed by "(" that is not a member of something else; with no overload
        // of its argument count the largest estimate of the name is taken.
        Matcher call = Pattern.compile("(?<![\\w.$])(\\w+)\\s*\\(").matcher(scriptText);
        while (call.find())
        {
            Map<Integer, Long> overloads = byArgumentCount.get(call.group(1));
            if (overloads != null)
                __ExpectedTotal += overloads.getOrDefault(CountArguments(scriptText, call.end()), Collections.max(overloads.values()));
        }
    }

    private static String Key(String name, MethodType type)
    {
        return name + type.toMethodDescriptorString();
    }

    /**
     * The arguments of the call whose "(" is just before start: top-level commas, with nested
     * brackets and string and char literals skipped.
     */
    private static int CountArguments(String text, int start)
    {
        int depth = 0;
        int commas = 0;
        boolean any = false;
        for (int i = start; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '"' || c == '\'')
            {
                for (i++; i < text.length() && text.charAt(i) != c; i++)
                    if (text.charAt(i) == '\\')
                        i++;
            }
            else if (c == '(' || c == '[' || c == '{')
                depth++;
            else if (c == ')' || c == ']' || c == '}')
            {
                if (depth-- == 0)
                    break;
            }
            else if (c == ',' && depth == 0)
                commas++;
            if (!Character.isWhitespace(c))
                any = true;
        }
        return any ? commas + 1 : 0;
    }

    /**
     * Opens the step of the command the script called and returns its name: the outermost frame of
     * the command class, so a command that reaches Execute through an overload or a private helper
     * (FindHEX through Find, Compare(pattern) through Compare(pattern, isHex, ...)) still gives its
     * own name, and its own overload's estimate.
     */
    public synchronized String StartNewMethod()
    {
        StackWalker.StackFrame command = WALKER.walk(frames -> frames.filter(f -> f.getDeclaringClass() == __CommandClass)
                .reduce((inner, outer) -> outer)).get();
        __StepEstimation = __Estimations.getOrDefault(Key(command.getMethodName(), command.getMethodType()), 0L);
        __StepPercent = 0;
        __StepStart = System.nanoTime();
        __StepOpen = true;
        return command.getMethodName();
    }

    /**
     * Sets the percent done of the open step; values outside 0..100 are clamped.
     */
    public void Update(int percent)
    {
        synchronized (this)
        {
            __StepPercent = Math.max(0, Math.min(100, percent));
        }
        Notify();
    }

    /**
     * Closes the open step and returns its duration in milliseconds; with no step open it returns
     * the last step's duration again, so a second call changes nothing.
     */
    public long FinishMethod()
    {
        synchronized (this)
        {
            if (!__StepOpen)
                return __LastElapsed;
            __StepOpen = false;
            __Done += __StepEstimation;
            __LastElapsed = (System.nanoTime() - __StepStart) / 1000000;
        }
        Notify();
        return __LastElapsed;
    }

    /**
     * Ends the run's progress: from now on it reads 100.
     */
    public void FinishCalculation()
    {
        synchronized (this)
        {
            __Finished = true;
        }
        Notify();
    }

    public synchronized long CalculateTotalProgress()
    {
        if (__Finished)
            return 100;
        long done = __Done + (__StepOpen ? __StepEstimation * __StepPercent / 100 : 0);
        long total = Math.max(__ExpectedTotal, __Done + (__StepOpen ? __StepEstimation : 0));
        if (total > 0)
            __Progress = Math.max(__Progress, Math.min(99, done * 100 / total));
        return __Progress;
    }

    private void Notify()
    {
        if (__Listener != null)
            __Listener.accept(CalculateTotalProgress());
    }
}
