package MeltaNix.Imaging;

/**
 * The imaging source or targets cannot be set up as given.
 */
public class ImagerException extends Exception
{
    public ImagerException(String message)
    {
        super(message);
    }
}
