package fr.elrelia.api;

/**
 * Une erreur de l'API du dashboard : le statut HTTP et le message renvoyés au client
 */
public class ApiException extends Exception {

    private final int status;

    public ApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
