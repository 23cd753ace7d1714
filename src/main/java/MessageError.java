/**
 * Error type whose optional message is passed unchanged to BaseError.
 */
public class MessageError extends BaseError {

	public MessageError(String error){
		super(error);	
	}

	public MessageError(){
		super();
	}
}
