/**
 * Greets the world. Usage:
 * [[[start:usage]]]
 * Example e = new Example();
 * e.greet("world");
 * [[[end:usage]]]
 */
public class Example
{
    public void greet(String name)
    {
        // [[[start:greet]]]
        // String greeting = "Hello, " + name + "!";
        // System.out.println(greeting);
        // [[[end:greet]]]
        System.out.println("Hello, " + name + "!");
    }
}
