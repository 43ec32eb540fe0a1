import math

from daltetra.apinode import DkuCustomApiException


class Model:
    def __init__(self, data_folder):
        pass

    def predict(self, records):
        out = []
        for r in records:
            if not isinstance(r.get("x1"), float):
                raise DkuCustomApiException("x1 must be a number", http_code=422)
            p = 1 / (1 + math.exp(-r["x1"]))
            out.append({"prediction": "high" if p >= 0.5 else "low", "probas": {"low": 1 - p, "high": p}})
        return out
