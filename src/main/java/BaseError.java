/**
 * Unchecked error with an optional message.
 */
public class BaseError extends RuntimeException
{
    public BaseError()
    {
        super();
    }

    public BaseError(String msg)
    {
        super(msg);
    }
}
