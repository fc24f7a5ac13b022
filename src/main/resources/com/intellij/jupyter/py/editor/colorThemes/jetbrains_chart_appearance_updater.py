# Applies the IDE's chart appearance to the chart libraries that the kernel has; the others are
# skipped. The IDE fills in the placeholders before the kernel runs this.
def _jb_apply_chart_appearance(style_name, matplotlib_styles, plotly_is_dark, bokeh_is_dark):
    try:
        import matplotlib.pyplot as plt
        if style_name.startswith("Synced_with_"):
            dark = any(word in style_name for word in ("Darcula", "Dark", "High_Contrast"))
            style = matplotlib_styles["Synced_dark" if dark else "Synced_light"]
        else:
            style = matplotlib_styles.get(style_name, "default")
        plt.style.use("default")
        plt.style.use(style)
    except ImportError:
        pass
    try:
        import plotly.io as pio
        pio.templates.default = "plotly_dark" if plotly_is_dark else "plotly"
    except ImportError:
        pass
    try:
        from bokeh.io import curdoc
        from bokeh.themes import Theme
        curdoc().theme = "dark_minimal" if bokeh_is_dark else Theme(json={})
    except ImportError:
        pass


_jb_apply_chart_appearance({{STYLE_NAME}}, {{MATPLOTLIB_STYLES_CONFIGS}}, {{PLOTLY_IS_DARK}}, {{BOKEH_IS_DARK}})
del _jb_apply_chart_appearance
