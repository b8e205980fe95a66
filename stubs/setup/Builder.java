// Stand-in for the setup library's configuration builder.
package setup;

public class Builder {
}
