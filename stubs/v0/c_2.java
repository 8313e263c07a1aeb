// Stand-in for the ad SDK's initialisation listener type, called back by q0.o_2.a.
package v0;

public interface c_2 {

    void a(b_2 status);
}
