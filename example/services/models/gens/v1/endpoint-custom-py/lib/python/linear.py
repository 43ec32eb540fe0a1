def score(x1, x2):
    return 1 + 2 * x1 - x2
