package com.synoria.centinela.nativo;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int centinela_fotos = 2131951616;
  }
}
