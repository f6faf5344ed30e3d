package it.smart21.android.gootta.database.models;

/**
 * A municipality (comune) of the comuni.db database: its name and the code of its province.
 */
public class Ente {

    private String nome;
    private String siglaProvincia;

    public Ente(String nome, String siglaProvincia) {
        this.nome = nome;
        this.siglaProvincia = siglaProvincia;
    }

    public String getNome() {
        return nome;
    }

    public String getSiglaProvincia() {
        return siglaProvincia;
    }

    @Override
    public String toString() {
        return nome + " (" + siglaProvincia + ")";
    }
}
