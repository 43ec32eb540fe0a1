# Stand-in for the platform's standard model scoring server: scores records with the endpoint's model/model.json.
"""Model file (the Java stand-in, com.daltetra.scoring, reads the same one):
  type       REGRESSION | CLASSIFICATION_ONLY | BINARY_PROBABILISTIC | MULTICLASS_PROBABILISTIC | CLUSTERING |
             MULTITARGET_REGRESSION | CAUSAL | FORECAST
  features   {name: "NUMERIC" | "CATEGORY"}; other columns are left out, blank values are missing (add nothing);
             a NUMERIC value that does not parse leaves the row unscored (IGNORED_BY_MODEL)
  intercept, coefs   linear score = intercept + sum(coefs[f] * value) + coefs["f=value"] for CATEGORY features;
             the prediction of REGRESSION and CAUSAL (the treatment's effect)
  classes    [{label, intercept, coefs}]: one linear score per class, softmax probabilities, the top class wins
  percentiles  BINARY_PROBABILISTIC, optional: ascending thresholds; probaPercentile = how many are <= the
             probability of the last class
  targets    MULTITARGET_REGRESSION: {target: {intercept, coefs}}
  centroids  CLUSTERING: {cluster: {numeric feature: value}}, the nearest one (euclidean) wins
  target, horizon, timeseriesIdentifiers   FORECAST: rows grouped by the identifier columns, in the given order;
             per series a least-squares linear trend over the target column, extended `horizon` steps
Request options: explanations.enabled gives each linear prediction its per-feature contributions (coef * value),
the nExplanations largest in absolute value; pyPredictionAdvancedOptions.binaryThreshold makes binary models
predict the last class when its probability reaches the threshold.
"""
import json
import math
import os
import time

from daltetra.apinode.predict import link

KINDS = {"REGRESSION": "regression", "CLASSIFICATION_ONLY": "classification",
         "BINARY_PROBABILISTIC": "classification", "MULTICLASS_PROBABILISTIC": "classification",
         "CLUSTERING": "clustering", "MULTITARGET_REGRESSION": "multiTargetRegression",
         "CAUSAL": "causalPrediction", "FORECAST": "timeseriesForecasting"}
model = {}


def start(req):
    with open(os.path.join(req["modelFolder"], "model.json")) as f:
        model.update(json.load(f))
    return {"ok": True}


def features(records, i):
    """Coerced model features of row i, or None when a NUMERIC value does not parse."""
    x = {}
    for f, kind in model["features"].items():
        v = records[f][i] if f in records else None
        if v is None or not str(v).strip():
            continue
        x[f] = str(v).strip()
        if kind == "NUMERIC":
            try:
                x[f] = float(x[f])
            except ValueError:
                return None
    return x


def contributions(m, x):
    coefs = m.get("coefs", {})
    return {f: coefs.get(f, 0.0) * v if isinstance(v, float) else coefs.get(f"{f}={v}", 0.0) for f, v in x.items()}


def linear(m, x):
    return m.get("intercept", 0.0) + sum(contributions(m, x).values())


def score(x, options):
    """(response item, contributions to explain it or None) for one row."""
    t = model["type"]
    if t in ("REGRESSION", "CAUSAL"):
        return {"prediction": linear(model, x)}, contributions(model, x)
    if t == "MULTITARGET_REGRESSION":
        return {"predictions": {k: linear(m, x) for k, m in model["targets"].items()}}, None
    if t == "CLUSTERING":
        d = {c: sum((x.get(f, 0.0) - v) ** 2 for f, v in cen.items()) for c, cen in model["centroids"].items()}
        return {"cluster": min(d, key=d.get)}, None
    scores = {c["label"]: linear(c, x) for c in model["classes"]}
    exps = {k: math.exp(s - max(scores.values())) for k, s in scores.items()}
    probas = {k: e / sum(exps.values()) for k, e in exps.items()}
    pred, last = max(probas, key=probas.get), model["classes"][-1]["label"]
    threshold = (options or {}).get("binaryThreshold")
    if t == "BINARY_PROBABILISTIC" and threshold is not None:
        pred = last if probas[last] >= threshold else model["classes"][0]["label"]
    item = {"prediction": pred}
    if t != "CLASSIFICATION_ONLY":
        item["probas"] = probas
    if t == "BINARY_PROBABILISTIC" and "percentiles" in model:
        item["probaPercentile"] = sum(1 for p in model["percentiles"] if p <= probas[last])
    return item, contributions(next(c for c in model["classes"] if c["label"] == pred), x)


def forecast(records, n):
    ids, series = model.get("timeseriesIdentifiers", []), {}
    for i in range(n):
        series.setdefault(tuple(records[c][i] for c in ids), []).append(float(records[model["target"]][i]))
    items = []
    for key, ys in series.items():
        k = len(ys)
        mt, my = (k - 1) / 2, sum(ys) / k
        var = sum((t - mt) ** 2 for t in range(k))
        slope = sum((t - mt) * (y - my) for t, y in enumerate(ys)) / var if var else 0.0
        items.append({"timeseriesIdentifier": dict(zip(ids, key)) or None,
                      "forecast": [my + slope * (t - mt) for t in range(k, k + model["horizon"])]})
    return items


def us_since(t):
    return int((time.perf_counter() - t) * 1e6)


def predict(req):
    records, started = req["records"], time.perf_counter()
    n = max((len(v) for v in records.values()), default=0)
    kind = KINDS[model["type"]]
    if model["type"] == "FORECAST":
        return {kind: forecast(records, n), "execTimeUS": us_since(started)}
    scored = []
    for i in range(n):
        x = features(records, i)
        scored.append(({"ignored": True, "ignoreReason": "IGNORED_BY_MODEL"}, None) if x is None
                      else score(x, req.get("pyPredictionAdvancedOptions")))
    resp = {kind: [item for item, _ in scored], "execTimeUS": us_since(started)}
    explanations = req.get("explanations") or {}
    if explanations.get("enabled"):
        started = time.perf_counter()
        for item, contribs in scored:
            if contribs is not None:
                ranked = sorted(contribs.items(), key=lambda kv: -abs(kv[1]))
                item["explanations"] = dict(ranked[:explanations.get("nExplanations")])
        resp["explanationsTimeUS"] = us_since(started)
    return resp


if __name__ == "__main__":
    link.serve(start, predict)
