package Common;

/**
 * A command body or step run with any arguments.
 */
public interface IMethodInvoker
{
	Object Run(Object... o);
}
