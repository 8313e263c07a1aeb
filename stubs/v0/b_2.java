// Stand-in for the ad SDK's initialisation status, handed to v0.c_2.a. It carries nothing.
package v0;

public class b_2 {
}
