package com.brinozo.mareasdegalicia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host and a user would, against the feed that -Dmareas.url points at:
 * mvn -q test -Dtest=Arranque -Dmareas.url=... (see README). It prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() {
		MareasdeGaliciaActivity actividade = Robolectric.buildActivity(MareasdeGaliciaActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner portos = (Spinner) actividade.findViewById(R.id.spinnerPorto);
		TableLayout taboa = (TableLayout) actividade.findViewById(R.id.textoMareas);
		for (int i = 0; i < portos.getCount(); i++) {
			System.out.println(portos.getItemAtPosition(i));
		}
		for (int i = 0; i < portos.getCount(); i++) {
			portos.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println();
			System.out.println("== " + portos.getSelectedItem());
			for (int f = 0; f < taboa.getChildCount(); f++) {
				System.out.println(fila(taboa, f));
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println(ShadowToast.getTextOfLatestToast());
		}
	}

	/** The cells of the table's row f, joined by " | ". */
	static String fila(TableLayout taboa, int f) {
		ViewGroup fila = (ViewGroup) taboa.getChildAt(f);
		StringBuilder liña = new StringBuilder();
		for (int c = 0; c < fila.getChildCount(); c++) {
			liña.append(c > 0 ? " | " : "").append(((TextView) fila.getChildAt(c)).getText());
		}
		return liña.toString();
	}
}
