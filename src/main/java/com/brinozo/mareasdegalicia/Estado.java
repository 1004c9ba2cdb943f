package com.brinozo.mareasdegalicia;

/**
 * One tide event of a port: its type ("Preamar" or "Baixamar"), its time ("HH:mm") and its
 * height in metres, with a comma decimal, all as the feed gives them.
 */
public class Estado {
	
	private String tipo;
	private String hora;
	private String altura;
	
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public String getHora() {
		return hora;
	}
	public void setHora(String hora) {
		this.hora = hora;
	}
	public String getAltura() {
		return altura;
	}
	public void setAltura(String altura) {
		this.altura = altura;
	}
	
	public String toString() {
		return tipo + " " + hora + " " + altura + " m.";
	}

}
