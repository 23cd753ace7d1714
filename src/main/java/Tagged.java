/**
 * Declares an interface that extends Named and adds no members.
 */
public interface Tagged extends Named { }
