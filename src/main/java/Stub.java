/**
 * Declares no members, so it has only the implicit public no-argument constructor.
 */
public class Stub {
}
