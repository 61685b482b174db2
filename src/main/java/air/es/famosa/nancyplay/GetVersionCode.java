/*
 * Prints the fixed version string to standard output, then ends.
 */
package air.es.famosa.nancyplay;

public class GetVersionCode {

	public static void main(String[] args) {
		
		System.out.println("1.3");
	}

}
