/**
 * Holds no state or behavior; only an empty constructor is defined.
 */
public class MouseDataWriter 
{
	public MouseDataWriter()
	{}
}
